/*
 * Runs the classroom exit flow from inside the overlay, as an exit precheck and an exit request.
 * Each first shows a loading state on the sheet and reads the org and classroom ids from
 * FocusStateStore. It then calls FocusApiClient on a background thread and posts the outcome back
 * to the main thread. There it either updates the sheet or emits an org event through
 * FocusLockModule.
 */
package expo.modules.focuslock

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * 悬浮窗内的课堂退出预检与退出申请：直接调用后端接口，不依赖 App。
 */
internal object OrgClassroomOverlayController {
    /**
     * Results are posted through this handler so that the sheet is only updated on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker runs the network calls one at a time in submission order, so a repeated tap
     * queues behind the earlier call.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun startExitPrecheck(context: Context, sheet: FocusOverlaySheet) {
        val appCtx = context.applicationContext
        sheet.showOrgExitPrecheckLoading(appCtx)
        val orgId = FocusStateStore.getOrgClassroomOrgId(appCtx)
        val classroomId = resolveClassroomId(appCtx)

        // Without a classroom id neither branch can continue, so the flow ends with a message.
        if (classroomId.isNullOrBlank()) {
            sheet.showInfoMessage(appCtx, appCtx.getString(R.string.focus_overlay_org_exit_confirm_title), "课堂信息已失效")
            return
        }
        // With no org id the server is not asked, and the last stored allow-exit flag decides
        // whether the confirm asks for approval.
        if (orgId.isNullOrBlank()) {
            val allowExit = FocusStateStore.getOrgClassroomAllowExit(appCtx)
            sheet.showOrgExitConfirm(appCtx, needApproval = !allowExit)
            return
        }

        executor.execute {
            val result = FocusApiClient.fetchActiveClassroom(appCtx, orgId, classroomId)
            mainHandler.post {
                handlePrecheckResult(appCtx, sheet, orgId, classroomId, result)
            }
        }
    }

    fun submitExitRequest(context: Context, sheet: FocusOverlaySheet) {
        val appCtx = context.applicationContext
        val orgId = FocusStateStore.getOrgClassroomOrgId(appCtx)
        val classroomId = resolveClassroomId(appCtx)
        sheet.showOrgExitPrecheckLoading(appCtx)

        // Unlike the precheck, the exit request has no offline fallback and needs both ids.
        if (orgId.isNullOrBlank() || classroomId.isNullOrBlank()) {
            sheet.showInfoMessage(appCtx, appCtx.getString(R.string.focus_overlay_org_exit_confirm_title), "课堂信息已失效")
            return
        }

        executor.execute {
            val result = FocusApiClient.requestOrgClassroomExit(appCtx, orgId, classroomId)
            mainHandler.post {
                // Branch order matters: ended wins over everything, and left is checked before
                // alreadyPending. For example, ok with both left and alreadyPending true still
                // finishes as left.
                when {
                    result.ended -> finishClassroomEnded(appCtx)
                    result.ok && result.left -> finishLeft(appCtx)
                    result.ok && result.alreadyPending ->
                        sheet.showInfoMessage(
                            appCtx,
                            appCtx.getString(R.string.focus_overlay_org_exit_confirm_title),
                            "退出申请审核中，请等待发起人处理"
                        )
                    result.ok ->
                        sheet.showInfoMessage(
                            appCtx,
                            appCtx.getString(R.string.focus_overlay_org_exit_confirm_title),
                            "退出申请已提交，等待发起人审批"
                        )
                    else ->
                        sheet.showInfoMessage(
                            appCtx,
                            appCtx.getString(R.string.focus_overlay_org_exit_confirm_title),
                            result.message ?: "操作失败，请稍后重试"
                        )
                }
            }
        }
    }

    /**
     * On success the session is re-saved with the server's allowExit, so later offline prechecks
     * use it. On failure the stored flag is used and the confirm sheet is still shown.
     */
    private fun handlePrecheckResult(
        appCtx: Context,
        sheet: FocusOverlaySheet,
        orgId: String?,
        classroomId: String,
        result: OrgActiveClassroomResult
    ) {
        if (result.ok) {
            FocusStateStore.setOrgClassroomSession(appCtx, orgId, classroomId, result.allowExit)
        }
        val title = appCtx.getString(R.string.focus_overlay_org_exit_confirm_title)
        val allowExit = if (result.ok) result.allowExit else FocusStateStore.getOrgClassroomAllowExit(appCtx)
        when {
            // An approved exit is treated the same as a finished classroom and leaves through the
            // classroom-ended event.
            result.ok && (result.ended || result.exitApproved) -> finishClassroomEnded(appCtx)
            result.ok && result.exitPending ->
                sheet.showInfoMessage(
                    appCtx,
                    title,
                    "退出申请审核中，请等待发起人处理"
                )
            else -> sheet.showOrgExitConfirm(appCtx, needApproval = !allowExit)
        }
    }

    /**
     * Prefers the stored classroom id and falls back to the session's plan id. For example, plan
     * id "org_cls_42" gives "42", and a plan id without the marker gives null.
     */
    private fun resolveClassroomId(appCtx: Context): String? {
        FocusStateStore.getOrgClassroomClassroomId(appCtx)?.let { return it }
        val session = FocusStateStore.loadSession(appCtx) ?: return null
        val planId = session.planId ?: return null
        if (!planId.contains("org_cls_")) return null
        return planId.removePrefix("org_cls_")
    }

    private fun finishClassroomEnded(appCtx: Context) {
        FocusLockModule.emitOrgClassroomEndedFromOverlay(appCtx)
    }

    private fun finishLeft(appCtx: Context) {
        FocusLockModule.emitOrgLeftFromOverlay(appCtx)
    }
}
