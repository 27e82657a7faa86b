/*
 * Outcome of a classroom exit request. Only ok is required; the flags default to false.
 */
package expo.modules.focuslock

data class OrgClassroomExitRequestResult(
    val ok: Boolean,
    val ended: Boolean = false,
    val alreadyPending: Boolean = false,
    val left: Boolean = false,
    val message: String? = null,
)
