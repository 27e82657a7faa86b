/*
 * Outcome of a scheduled activation, with optional details of the started record.
 */
package expo.modules.focuslock

data class ScheduledActivateResult(
  val ok: Boolean,
  val recordId: String? = null,
  val title: String? = null,
  val participationMode: String? = null,
)
