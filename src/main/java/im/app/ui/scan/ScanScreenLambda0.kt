/*
 * Holds ScanScreenLambda0, a no-argument callback class whose invoke picks a branch by classId.
 * Each branch treats the three slots $receiver, $parcelable and $onBack as whatever it needs: a
 * Context, an AccountSession, a MutableState holder, meeting or verify objects, or other
 * callbacks. The constructors only fill the slots, so the pairing of classId and slot contents is
 * fixed when the object is built and read on every invoke. Branches either write Compose state,
 * call a stored callback, or start coroutine work on a scope they are handed.
 */
package im.app.ui.scan

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.app.meeting.MeetingManager
import im.app.ui.chat.ChatScreenLambda12
import im.app.ui.components.NetImageState
import im.app.ui.components.Toasts
import im.app.ui.components.once
import im.app.ui.me.userChoice
import im.app.ui.org.OrgTreeScreenLambda7
import im.app.ui.orgadmin.AdminPick
import im.app.ui.orgadmin.OrgAdminNav
import im.app.ui.pageblock.dismissPageBlock
import im.app.ui.report.ReportViewModel
import im.app.ui.verify.ConfirmAction
import im.core.jsapi.UrlGuard
import im.core.model.ImLog
import im.core.model.OrgAdminRole
import im.core.presentation.AdminRoleForm
import im.core.presentation.MemberForm
import im.core.presentation.OrgManageScope
import im.core.presentation.PageAction
import im.core.presentation.PageBlock
import im.core.presentation.VerifyFlow
import im.core.presentation.VerifyPanel
import im.core.protocol.MeetingMember
import im.core.presentation.OrgSelection
import im.data.network.AuthApi
import im.app.ui.components.ImBottomSheetScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 按 [classId] 分派的无参回调；三个槽位随 [classId] 持有不同的对象。
 */
class ScanScreenLambda0 : () -> Unit {
    /**
     * Selects the branch in invoke. The values 0 to 14 each have their own case, and any other
     * value falls into the last branch, which expects bottom-sheet verify objects.
     */
    @JvmField val classId: Int
    /**
     * What the slots hold depends on classId; each cast in invoke throws ClassCastException if a
     * slot does not hold the type that branch expects.
     */
    @JvmField val `$receiver`: Any?
    @JvmField val `$parcelable`: Any?
    @JvmField val `$onBack`: Any?

    /** [alternate] 仅用于区分构造签名，不被读取。 */
    constructor(classId: Int, receiver: Any?, parcelable: Any?, onBack: Any?, alternate: Boolean) {
        this.classId = classId
        this.`$receiver` = receiver
        this.`$parcelable` = parcelable
        this.`$onBack` = onBack
    }

    /**
     * Builds only the classId 14 branch, putting the flow, the panel and the context in the slots
     * that branch reads.
     */
    constructor(flow: VerifyFlow, panel: VerifyPanel, context: Context) {
        this.classId = 14
        this.`$parcelable` = flow
        this.`$onBack` = panel
        this.`$receiver` = context
    }

    /**
     * Works like the first constructor, but takes its parameters in the order receiver, onBack,
     * parcelable, then classId.
     */
    constructor(receiver: Any?, onBack: Any?, parcelable: Any?, classId: Int) {
        this.classId = classId
        this.`$receiver` = receiver
        this.`$onBack` = onBack
        this.`$parcelable` = parcelable
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId) {
            0 -> {
                val cm =
                    (this.`$receiver` as Context).getSystemService(ClipboardManager::class.java)
                // Copies the scanned text under the clip label "scan", then runs $onBack, so the
                // callback fires only after the clipboard write returns.
                cm?.setPrimaryClip(
                    ClipData.newPlainText(
                        "scan",
                        this.`$parcelable` as String,
                    ),
                )
                (this.`$onBack` as Function0<*>).invoke()
            }
            1 -> {
                // While a call is active, the toast is shown and the function held in the
                // $parcelable state is called with false; $onBack is not run.
                if ((this.`$receiver` as AccountSession).calls.active) {
                    Toasts.show("你正在通话中，请先结束通话")
                    ((this.`$parcelable` as MutableState<*>).value as (Boolean) -> Any?).invoke(false)
                } else {
                    (this.`$onBack` as Function0<*>).invoke()
                }
            }
            // Clears the $onBack state first, then sends the chosen member's userId to
            // memberAction with the action "remove".
            2 -> {
                (this.`$onBack` as MutableState<Any?>).value = null
                val userId = (this.`$parcelable` as MeetingMember).userId
                (this.`$receiver` as MeetingManager).memberAction(userId, "remove")
            }
            // Resets the $parcelable flag to false, then passes muteAll whatever the $onBack flag
            // holds at the moment of the click.
            3 -> {
                (this.`$parcelable` as MutableState<Boolean>).value = false
                val mute = (this.`$onBack` as MutableState<Boolean>).value
                (this.`$receiver` as MeetingManager).muteAll(mute)
            }
            4 -> {
                // Builds department options seeded with the form's current deptIds and publishes
                // them into $onBack as an AdminPick; the scope and the form state go into the
                // pick's two callbacks.
                val state = this.`$receiver` as MutableState<MemberForm>
                val options = UrlGuard.deptChoice(50, "选择部门", state.value.deptIds, true)
                val scope = this.`$parcelable` as OrgManageScope
                val deptEnabled = { deptId: Long -> scope.isMain || scope.inScope(deptId) }
                val pick = AdminPick(options, true, deptEnabled, OrgTreeScreenLambda7(state as MutableState<Any?>, 11))
                (this.`$onBack` as MutableState<AdminPick?>).value = pick
            }
            5 -> {
                // Follows the same pattern as branch 4, but is seeded from an AdminRoleForm's
                // deptIds and uses a fixed ChatScreenLambda12 as the pick's first callback.
                val options = UrlGuard.deptChoice(20, "选择管理范围", (this.`$receiver` as AdminRoleForm).deptIds, true)
                val state = this.`$parcelable` as MutableState<*>
                val pick = AdminPick(options, true, ChatScreenLambda12(22), OrgTreeScreenLambda7(state as MutableState<Any?>, 13))
                (this.`$onBack` as MutableState<AdminPick?>).value = pick
            }
            6 -> {
                // Replaces the role through copy and hands the new form to the $receiver callback,
                // so the form held in $parcelable is not modified.
                val form = (this.`$parcelable` as AdminRoleForm).copy(this.`$onBack` as OrgAdminRole)
                (this.`$receiver` as (AdminRoleForm) -> Any?).invoke(form)
            }
            7 -> {
                val form = this.`$onBack` as AdminRoleForm
                val perm = this.`$parcelable` as String
                // For example, with perms holding a and b, perm b yields a form with only a, and
                // perm c yields a, b and c; the updated copy goes to $receiver.
                val perms = form.perms
                // 已有该权限则移除，否则加入
                val updated = form.copy(perms = if (perm in perms) perms - perm else perms + perm)
                (this.`$receiver` as (AdminRoleForm) -> Any?).invoke(updated)
            }
            8 -> {
                // Requests member options with an empty initial list and a set holding only the
                // session's own userId, then publishes the resulting pick into $onBack.
                val options = UrlGuard.userChoice(
                    "选择成员",
                    false,
                    1,
                    emptyList(),
                    setOf((this.`$receiver` as AccountSession).userId),
                )
                val nav = this.`$parcelable` as OrgAdminNav
                // The picked member's role page opens next.
                val onPicked = { picked: OrgSelection? -> picked?.users?.firstOrNull()?.let { nav.role(it.userId) }; Unit }
                val pick = AdminPick(options, false, ChatScreenLambda12(22), onPicked)
                (this.`$onBack` as MutableState<AdminPick?>).value = pick
            }
            9 -> {
                // Dismisses this session's page block in the given scope; invoke returns without
                // waiting for the coroutine.
                val pageBlock = this.`$onBack` as PageBlock
                val session = this.`$parcelable` as AccountSession
                (this.`$receiver` as CoroutineScope).launch(
                    block = { dismissPageBlock(session, pageBlock) },
                )
            }
            10 -> {
                val state = this.`$receiver` as NetImageState
                // A failed image turns the click into a retry; the $onBack PageAction goes to the
                // $parcelable handler only when failed is false.
                if (state.failed) {
                    state.retry()
                } else {
                    (this.`$parcelable` as (PageAction) -> Any?).invoke(this.`$onBack` as PageAction)
                }
            }
            11 -> {
                // The view model picks with both launchers (images only, or a file), once under
                // the key "picker:report".
                val model = this.`$receiver` as ReportViewModel
                val launcher = this.`$parcelable` as ManagedActivityResultLauncher<*, *>
                val secondLauncher = this.`$onBack` as ManagedActivityResultLauncher<*, *>
                once("picker:report") {
                    model.pick(
                        launcher as ManagedActivityResultLauncher<PickVisualMediaRequest, List<android.net.Uri>>,
                        secondLauncher as ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
                    )
                }
            }
            12 -> {
                val session = this.`$receiver` as AccountSession
                val code = this.`$parcelable` as String
                val api = this.`$onBack` as AuthApi
                // Runs the QR login cancel call with the api and the scanned code on
                // session.scope; invoke returns immediately.
                session.scope.launch(
                    block = { sendCancel(api, code) },
                )
            }
            13 -> {
                val view = this.`$receiver` as WebView
                // 无覆盖内容且网页可回退时先回退网页，否则交给返回回调
                if ((this.`$parcelable` as MutableState<String?>).value == null && view.canGoBack()) {
                    view.goBack()
                } else {
                    (this.`$onBack` as Function0<*>).invoke()
                }
            }
            14 -> {
                val flow = this.`$parcelable` as VerifyFlow
                val panel = this.`$onBack` as VerifyPanel
                val context = this.`$receiver` as Context
                // The cast to NeedLock means this branch expects the panel to be in that state.
                // The flow is told to cancel with that panel's id before the settings screen is
                // opened.
                flow.post(VerifyFlow.Event.Cancel((panel as VerifyPanel.NeedLock).id))
                // Anything thrown while opening security settings, such as a missing settings
                // activity, is logged as a warning with the tag "Verify" and does not escape
                // invoke; the cancel already posted stays in effect.
                runCatching {
                    context.startActivity(Intent("android.settings.SECURITY_SETTINGS"))
                }.exceptionOrNull()?.let { e ->
                    ImLog.sink.log('W', "Verify", "open security settings failed", e)
                }
            }
            else -> {
                // Any classId outside 0 to 14 lands here. It closes the bottom sheet, passing
                // close a ConfirmAction built from the flow and the Confirm panel.
                val confirm = this.`$onBack` as VerifyPanel.Confirm
                val flow = this.`$parcelable` as VerifyFlow
                (this.`$receiver` as ImBottomSheetScope).close(ConfirmAction(flow, confirm, 1))
            }
        }
    }
}
