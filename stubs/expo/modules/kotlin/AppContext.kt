// Stand-in for Expo's module runtime (expo-modules-core): the app context a host gives each
// module, holding the Android context and the host's event channel.
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  internal val onEvent: (String, Map<String, Any?>?) -> Unit,
)
