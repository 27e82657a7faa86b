package expo.modules.focuslock

import org.json.JSONObject

/**
 * A missing key also yields null, since optString returns an empty string.
 */
fun JSONObject.optNullableString(key: String): String? {
  if (isNull(key)) return null
  val s = optString(key).trim()
  // Blank values and the literal string "null" are both treated as missing.
  return s.takeIf { it.isNotEmpty() && it != "null" }
}
