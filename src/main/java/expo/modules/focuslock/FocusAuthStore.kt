package expo.modules.focuslock

import android.content.Context

/** API token and base URL that the app hands in; kept in the module's preferences file. */
internal object FocusAuthStore {
  private const val KEY_TOKEN = "FocusOne.Api.Token"
  private const val KEY_BASE_URL = "FocusOne.Api.BaseUrl"

  private fun prefs(context: Context) =
    context.applicationContext.getSharedPreferences(FocusStateStore.PREFS_NAME, Context.MODE_PRIVATE)

  /** A null value removes the stored one; a blank token means calls go out without auth. */
  fun save(context: Context, token: String?, baseUrl: String?) {
    prefs(context).edit()
      .putString(KEY_TOKEN, token?.trim())
      .putString(KEY_BASE_URL, baseUrl?.trim())
      .apply()
  }

  fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

  fun getBaseUrl(context: Context): String = prefs(context).getString(KEY_BASE_URL, null).orEmpty()
}
