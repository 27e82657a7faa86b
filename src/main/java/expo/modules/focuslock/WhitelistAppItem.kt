/*
 * Holds one app's package name, display label and optional icon.
 */
package expo.modules.focuslock

import android.graphics.drawable.Drawable

internal data class WhitelistAppItem(
  val packageName: String,
  val label: String,
  val icon: Drawable?
)
