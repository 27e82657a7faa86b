/*
 * Outcome of an active-classroom query. The defaults describe an ongoing class that allows exit
 * and has no request.
 */
package expo.modules.focuslock

data class OrgActiveClassroomResult(
    val ok: Boolean,
    val ended: Boolean = false,
    val allowExit: Boolean = true,
    val exitPending: Boolean = false,
    val exitApproved: Boolean = false,
    val message: String? = null,
)
