/*
 * Talks to the backend over HttpURLConnection for scheduled duo sessions, classroom state and
 * focus-start reports. Each public call builds a path and hands it to getJson or postJson. Those
 * read the token and base URL from FocusAuthStore, attach the shared headers and return the
 * response as a JSONObject, or null on any exception. Callers then map statusCode and the data
 * object into result types; a non-blank body is parsed as is, so success depends on the server's
 * own statusCode field, while a blank body becomes {"statusCode": httpCode}. The Async variants
 * run on one shared worker thread, so requests run one at a time in submission order and onResult
 * is called on that thread.
 */
package expo.modules.focuslock

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object FocusApiClient {
  private const val TAG = "FocusApiClient"
  /**
   * A single worker means a slow request (up to 8 s connect plus 12 s read) delays every later
   * Async call queued behind it.
   */
  private val executor = Executors.newSingleThreadExecutor()

  /**
   * Any lookup failure yields an empty string, which applyCommonHeaders replaces with "unknown".
   */
  private fun appVersion(context: Context): String {
    return try {
      val pm = context.packageManager
      val pkg = context.packageName
      // The PackageInfoFlags overload exists only from API 33, so older releases use the
      // deprecated int-flags form.
      val info: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
      } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(pkg, 0)
      }
      info.versionName.orEmpty()
    } catch (_: Exception) {
      ""
    }
  }

  /**
   * Authorization is added only for a non-blank token, so posts with requireAuth = false can go
   * out without it; platform, model and version are each sent under two header names.
   */
  private fun applyCommonHeaders(
    conn: HttpURLConnection,
    context: Context,
    token: String?,
  ) {
    if (!token.isNullOrBlank()) {
      conn.setRequestProperty("Authorization", "Bearer $token")
    }
    conn.setRequestProperty("Accept", "application/json")
    val platform = "android"
    conn.setRequestProperty("os", platform)
    conn.setRequestProperty("x-platform", platform)
    conn.setRequestProperty("project-tag", "focusone")
    // The model name is lowercased, and "android" is used when it resolves blank.
    val model = DeviceDisplayName.resolve().lowercase().ifBlank { platform }
    conn.setRequestProperty("device-model", model)
    conn.setRequestProperty("x-device-model", model)
    val version = appVersion(context).ifBlank { "unknown" }
    conn.setRequestProperty("app-version", version)
    conn.setRequestProperty("x-app-version", version)
  }

  /**
   * 2xx responses read inputStream and others read errorStream; a null stream gives an empty
   * string, which the callers turn into a statusCode-only object.
   */
  private fun readResponse(connection: HttpURLConnection, responseCode: Int): String {
    val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
    return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
  }

  private fun getJson(context: Context, path: String): JSONObject? {
    val token = FocusAuthStore.getToken(context)
    if (token.isNullOrBlank()) {
      Log.w(TAG, "get $path skipped: no token")
      return null
    }
    val base = FocusAuthStore.getBaseUrl(context).trimEnd('/')
    return try {
      val url = URL("$base$path")
      val connection = url.openConnection() as HttpURLConnection
      connection.requestMethod = "GET"
      connection.connectTimeout = 8000
      connection.readTimeout = 12000
      applyCommonHeaders(connection, context, token)
      // Reading responseCode sends the request and blocks until headers arrive or a timeout
      // throws.
      val responseCode = connection.responseCode
      val body = readResponse(connection, responseCode)
      connection.disconnect()
      if (body.isBlank()) {
        JSONObject().put("statusCode", responseCode)
      } else {
        // A non-JSON body such as an HTML error page throws JSONException here, which the catch
        // turns into null.
        JSONObject(body)
      }
    } catch (error: Exception) {
      Log.e(TAG, "get $path failed", error)
      null
    }
  }

  /**
   * Same flow as getJson plus a JSON request body; requireAuth = false lets the request proceed
   * without a token.
   */
  private fun postJson(
    context: Context,
    path: String,
    body: String,
    requireAuth: Boolean = true,
  ): JSONObject? {
    val token = FocusAuthStore.getToken(context)
    if (requireAuth && token.isNullOrBlank()) {
      Log.w(TAG, "post $path skipped: no token")
      return null
    }
    val base = FocusAuthStore.getBaseUrl(context).trimEnd('/')
    return try {
      val url = URL("$base$path")
      val connection = url.openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.connectTimeout = 8000
      connection.readTimeout = 12000
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      applyCommonHeaders(connection, context, token)
      // The body must be written before responseCode is read, because reading the code sends the
      // request.
      OutputStreamWriter(connection.outputStream).use { it.write(body) }
      val responseCode = connection.responseCode
      val responseBody = readResponse(connection, responseCode)
      connection.disconnect()
      if (responseBody.isBlank()) {
        JSONObject().put("statusCode", responseCode)
      } else {
        JSONObject(responseBody)
      }
    } catch (error: Exception) {
      Log.e(TAG, "post $path failed", error)
      null
    }
  }

  /**
   * Returns ok = false both when the request failed and when statusCode is not 200, with no way to
   * tell the two apart.
   */
  fun activateScheduled(context: Context, sessionId: String): ScheduledActivateResult {
    val json = postJson(
      context,
      "/duo/scheduled/$sessionId/activate",
      "{}",
    ) ?: return ScheduledActivateResult(
      ok = false,
      recordId = null,
      title = null,
      participationMode = null,
    )
    if (json.optInt("statusCode", 0) != 200) {
      return ScheduledActivateResult(
        ok = false,
        recordId = null,
        title = null,
        participationMode = null,
      )
    }
    val data: JSONObject? = json.optJSONObject("data")
    // optString returns "" for missing keys, so my_record_id is preferred and record_id is the
    // fallback; {"my_record_id":"","record_id":"r1"} gives "r1", and all-blank ends up null.
    val recordId = data?.optString("my_record_id")?.ifBlank {
      data.optString("record_id")
    }
    val title = data?.optString("title")?.takeIf { it.isNotBlank() }
    val participationMode = data?.optString("participation_mode")?.takeIf { it.isNotBlank() }
    return ScheduledActivateResult(
      ok = true,
      recordId = recordId?.takeIf { it.isNotBlank() },
      title = title,
      participationMode = participationMode,
    )
  }

  /**
   * onResult runs on the executor thread, so UI work inside it must switch threads itself.
   */
  fun activateScheduledAsync(
    context: Context,
    sessionId: String,
    onResult: (ScheduledActivateResult) -> Unit,
  ) {
    executor.execute {
      onResult(activateScheduled(context, sessionId))
    }
  }

  /**
   * 延时单人启动：使用 scene=delayed_solo_start + plan_id。
   */
  fun buildDelayedSoloStartBody(
    planId: String,
    durationMin: Int,
    timerMode: String,
    title: String?,
    startedAtMs: Long,
    delayMinutes: Int = 0,
    entrySource: String = "",
  ): JSONObject {
    // started_at is the caller's epoch-millis timestamp, passed through unchanged.
    val body = JSONObject()
      .put("scene", "delayed_solo_start")
      .put("session_type", "solo_once")
      .put("plan_id", planId)
      .put("duration_min", durationMin)
      .put("timer_mode", timerMode)
      .put("started_at", startedAtMs)
    // delay_minutes is sent only when positive, so the default 0 omits the field.
    if (delayMinutes > 0) {
      body.put("delay_minutes", delayMinutes)
    }
    val normalizedTitle = title?.trim().orEmpty()
    if (normalizedTitle.isNotEmpty()) {
      body.put("title", normalizedTitle)
    }
    val normalizedEntry = entrySource.trim()
    // Only these two entry sources are forwarded; any other value, including blank, is dropped.
    if (normalizedEntry == "quick_task" || normalizedEntry == "quick_task_delayed") {
      body.put("entry_source", normalizedEntry)
    }
    // Only plan ids starting with "once_" get a client_key; for example "once_42" becomes
    // "solo_plan_once_42".
    if (planId.startsWith("once_")) {
      body.put("client_key", "solo_plan_$planId")
    }
    return body
  }

  /**
   * True only when a response was parsed and its statusCode is exactly 200.
   */
  fun completeScheduledWindow(context: Context, sessionId: String): Boolean {
    val json = postJson(
      context,
      "/duo/scheduled/$sessionId/complete-window",
      "{}",
    )
    return json != null && json.optInt("statusCode", 0) == 200
  }

  fun completeScheduledWindowAsync(
    context: Context,
    sessionId: String,
    onResult: (Boolean) -> Unit,
  ) {
    executor.execute {
      onResult(completeScheduledWindow(context, sessionId))
    }
  }

  /**
   * ok = false means the read itself failed. ok = true with ended = true covers a null or
   * non-object data, a missing classroom, a status other than "active", or a different classroom
   * id.
   */
  fun fetchActiveClassroom(
    context: Context,
    orgId: String,
    classroomId: String,
  ): OrgActiveClassroomResult {
    val json = getJson(context, "/org/$orgId/classroom/active")
      ?: return OrgActiveClassroomResult(
        ok = false,
        ended = false,
        allowExit = false,
        exitPending = false,
        exitApproved = false,
        message = null,
      )
    val statusCode = json.optInt("statusCode", 0)
    if (statusCode != 200) {
      return OrgActiveClassroomResult(
        ok = false,
        ended = false,
        allowExit = false,
        exitPending = false,
        exitApproved = false,
        message = json.optString("message").takeIf { it.isNotBlank() },
      )
    }
    // data 为 null 表示教室已结束，勿当成读接口失败
    if (json.isNull("data")) {
      return OrgActiveClassroomResult(
        ok = true,
        ended = true,
        allowExit = false,
        exitPending = false,
        exitApproved = false,
        message = null,
      )
    }
    // Reached when data exists but is not an object, for example a string, which is also treated
    // as ended.
    val data = json.optJSONObject("data")
      ?: return OrgActiveClassroomResult(
        ok = true,
        ended = true,
        allowExit = false,
        exitPending = false,
        exitApproved = false,
        message = null,
      )
    val classroom = data.optJSONObject("classroom")
    val activeId = classroom?.optString("id").orEmpty()
    // Asking for "c1" while the active classroom is "c2" reports ended, because the classroom this
    // caller tracks is no longer the active one.
    if (classroom == null ||
      classroom.optString("status") != "active" ||
      activeId != classroomId
    ) {
      return OrgActiveClassroomResult(
        ok = true,
        ended = true,
        allowExit = false,
        exitPending = false,
        exitApproved = false,
        message = null,
      )
    }
    val exitRequest = data.optJSONObject("my_exit_request")
    val exitStatus = exitRequest?.optString("status").orEmpty()
    // allow_exit defaults to true when absent; a missing my_exit_request leaves both exit flags
    // false.
    return OrgActiveClassroomResult(
      ok = true,
      ended = false,
      allowExit = classroom.optBoolean("allow_exit", true),
      exitPending = exitStatus == "pending",
      exitApproved = exitStatus == "approved",
      message = null,
    )
  }

  /**
   * Sent with requireAuth = false so it is attempted even without a token; failures are only
   * logged and nothing is returned.
   */
  fun reportFocusStarted(context: Context, body: JSONObject) {
    val json = postJson(context, "/focus/started", body.toString(), requireAuth = false)
    if (json == null || json.optInt("statusCode", 0) != 200) {
      Log.w(TAG, "reportFocusStarted failed scene=${body.optString("scene")}")
    }
  }

  fun reportFocusStartedAsync(context: Context, body: JSONObject) {
    executor.execute {
      reportFocusStarted(context, body)
    }
  }

  /**
   * On failure, ended is inferred from the server message containing "已结束" ("has ended"), so it
   * depends on that exact wording.
   */
  fun requestOrgClassroomExit(
    context: Context,
    orgId: String,
    classroomId: String,
  ): OrgClassroomExitRequestResult {
    val json = postJson(context, "/org/$orgId/classroom/$classroomId/leave", "{}")
      ?: return OrgClassroomExitRequestResult(
        ok = false,
        ended = false,
        alreadyPending = false,
        left = false,
        message = null,
      )
    if (json.optInt("statusCode", 0) != 200) {
      val message = json.optString("message").takeIf { it.isNotBlank() }
      return OrgClassroomExitRequestResult(
        ok = false,
        ended = message?.contains("已结束") == true,
        alreadyPending = false,
        left = false,
        message = message,
      )
    }
    // pending and left default to false when absent or when data is missing.
    val data = json.optJSONObject("data")
    return OrgClassroomExitRequestResult(
      ok = true,
      ended = false,
      alreadyPending = data?.optBoolean("pending", false) == true,
      left = data?.optBoolean("left", false) == true,
      message = null,
    )
  }
}
