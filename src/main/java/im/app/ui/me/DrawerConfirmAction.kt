/*
 * Bundles up to four captured values with a kind code into one no-argument click handler shared by
 * several screens. Each branch casts the fields to the types it needs, then updates Compose state,
 * launches a coroutine block, starts an activity-result launcher or forwards a navigation
 * callback. Several branches set a MutableState busy flag before launching work and hand that same
 * state to the launched block. The cast types must match the kind given at construction, or
 * invoking throws a ClassCastException.
 */
package im.app.ui.me

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope

import im.app.AccountSession
import im.app.AppGraph
import im.app.CrashLog.Entry
import im.app.media.OpenWithCandidate
import im.app.meeting.shareToChat
import im.app.ui.components.AvatarNavigator
import im.app.ui.components.ImBottomSheetScope
import im.app.ui.components.Toasts
import im.app.ui.container.ConversationInfo
import im.app.ui.home.MeEntries
import im.app.ui.me.feedback.FeedbackSubmitViewModel
import im.app.ui.me.feedback.FeedbackSubmitAction
import im.app.ui.media.WatermarkState
import im.app.ui.orgadmin.AdminRunner
import im.app.ui.orgadmin.OrgAdminNav
import im.app.ui.orgadmin.cancelJoinInvite
import im.app.ui.report.ReportViewModel
import im.core.model.OrgJoinInvite
import im.core.model.User
import im.core.presentation.OrgManageAction
import im.data.network.BlockedUser
import im.data.network.FeedbackDeviceDto

import java.util.UUID

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DrawerConfirmAction(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (this.kind) {
            // A null user or an empty avatar falls back to the profile entry, while a present
            // avatar with a navigator is wrapped in MeDrawerSyntheticLambda20; either choice goes through the
            // third callback rather than being run directly.
            0 -> (this.first as User?)?.avatar.orEmpty().let { avatar ->
                if (avatar.isNotEmpty() && this.second as AvatarNavigator? != null) {
                    (this.third as (() -> Unit) -> Unit).invoke(
                        MeDrawerSyntheticLambda20(this.second as AvatarNavigator, avatar, 0) as () -> Unit
                    )
                } else {
                    (this.third as (() -> Unit) -> Unit).invoke(
                        (this.fourth as MeEntries).profile
                    )
                }
            }

            // The flag is set before launching so the UI sees it at once; unblockUser receives
            // that same state along with the session and the blocked user.
            1 -> {
                (this.second as MutableState<Boolean?>).value = true
                (this.first as CoroutineScope).launch {
                    unblockUser(
                        this@DrawerConfirmAction.third as AccountSession,
                        this@DrawerConfirmAction.fourth as BlockedUser,
                        this@DrawerConfirmAction.second as MutableState<Boolean>,
                    )
                }
            }

            2 -> {
                // Nothing runs while the first state is true; otherwise busyRun gets the scope, the
                // fourth state and the start of adding an account on the AppGraph.
                if ((this.first as MutableState<Boolean?>).value != true) {
                    busyRun(
                        this.third as CoroutineScope,
                        this.fourth as MutableState<Boolean>,
                    ) { (this.second as AppGraph).startAddAccount(0L) }
                }
            }

            // The guard reads the same first state that is set to true before launching;
            // runWorkStatus receives it with the session, the clear call of that session, a fixed
            // message and the fourth callback.
            3 -> {
                if ((this.first as MutableState<Boolean?>).value != true) {
                    (this.first as MutableState<Boolean?>).value = true
                    (this.third as CoroutineScope).launch {
                        runWorkStatus(
                            this@DrawerConfirmAction.second as AccountSession,
                            { (this@DrawerConfirmAction.second as AccountSession).userApi.clearWorkStatus() },
                            "\u5df2\u6e05\u9664",
                            this@DrawerConfirmAction.fourth as () -> Unit,
                            this@DrawerConfirmAction.first as MutableState<Boolean>,
                        )
                    }
                }
            }

            4 -> {
                val state = this.fourth as MutableState<Entry?>
                // The crash log entry is read once, at tap time, so later changes to the state do
                // not reach a submission that is already launched.
                val entry = state.value
                val viewModel = this.first as FeedbackSubmitViewModel
                val device = this.second as FeedbackDeviceDto
                val onSubmitted = this.third as (String) -> Unit
                // An in-flight submission makes this a no-op; submitting is set to true just
                // before launching, so a double tap sends only one request.
                if (viewModel.submitting) {
                    return
                }
                val content = viewModel.text.trim()
                // The limit counts Unicode code points, not UTF-16 chars: 500 emoji are 1000 chars
                // long but only 500 code points, so they pass, while 501 are rejected;
                // whitespace-only text trims to empty and is rejected.
                if (content.isEmpty() || content.codePointCount(0, content.length) > 500) {
                    return
                }
                viewModel.submitting = true
                viewModel.viewModelScope.launch(
                    block = FeedbackSubmitAction(
                        viewModel,
                        entry,
                        device,
                        onSubmitted,
                        null,
                    )
                )
            }

            5 -> {
                val viewModel = this.first as FeedbackSubmitViewModel
                val photoLauncher = this.second as ManagedActivityResultLauncher<PickVisualMediaRequest, *>
                val documentLauncher = this.fourth as ManagedActivityResultLauncher<PickVisualMediaRequest, *>
                kotlin.runCatching {
                    // At most four shots are allowed. With 2 already chosen, free is 2 and the
                    // photo launcher runs; with 3 chosen, free is 1 and the document launcher runs
                    // instead.
                    val free = 4 - viewModel.shots.size
                    val request = this.third as PickVisualMediaRequest
                    if (free > 1) {
                        photoLauncher.launch(request)
                    } else {
                        documentLauncher.launch(request)
                    }
                }.onFailure {
                    Toasts.show("\u6ca1\u6709\u53ef\u7528\u7684\u76f8\u518c\u5e94\u7528")
                }
            }

            6 -> {
                // The keep-original flag is read at tap time and packed with the callback and
                // candidate into the action the sheet receives through dismiss.
                val keepOriginal = (this.second as MutableState<Boolean?>).value as Boolean
                val callback = this.third as Function2<OpenWithCandidate, Boolean, Unit>
                val candidate = this.fourth as OpenWithCandidate
                (this.first as ImBottomSheetScope).dismiss { callback(candidate, keepOriginal) }
            }

            7 -> {
                val launcher = this.fourth as ManagedActivityResultLauncher<Array<String>, *>
                val state = this.first as WatermarkState
                // Toggles the watermark and stores it in the camera preferences; apply updates the
                // in-memory preferences at once and writes to disk in the background.
                val enabled = !state.on
                state.on = enabled
                (this.second as Context)
                    .getSharedPreferences("camera", 0)
                    .edit()
                    .putBoolean("watermark", enabled)
                    .apply()
                // Location permission is asked for only once, when the watermark is first turned on.
                if (enabled
                    && !((this.third as MutableState<Boolean?>).value as Boolean)
                    && !(this.second as Context)
                        .getSharedPreferences("camera", 0)
                        .getBoolean("watermark_location_asked", false)
                ) {
                    (this.second as Context)
                        .getSharedPreferences("camera", 0)
                        .edit()
                        .putBoolean("watermark_location_asked", true)
                        .apply()
                    // The asked flag is saved before launching, so a launch that throws, which
                    // runCatching swallows, still counts as the single request; fine and coarse
                    // location are requested together.
                    kotlin.runCatching {
                        launcher.launch(
                            arrayOf(
                                "android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.ACCESS_COARSE_LOCATION",
                            )
                        )
                    }
                }
            }

            // The fourth state is cleared first and the third callback runs last on every path, so
            // both happen whether or not a share is launched.
            8 -> {
                (this.fourth as MutableState<Any?>).value = null
                val session = this.first as AccountSession
                val conversationIds = (this.second as List<ConversationInfo>)
                    .map { it.cid }
                val meetingManager = session.meetings
                val active = meetingManager._state.value
                // A share starts only with an active meeting and at least one conversation id;
                // each share gets a new random UUID and the epoch read here, and runs on the
                // meeting manager's own scope.
                if (active != null && conversationIds.isNotEmpty()) {
                    val epoch = meetingManager.epoch
                    meetingManager.scope.launch {
                        shareToChat(
                            meetingManager,
                            active,
                            UUID.randomUUID().toString(),
                            ArrayList(conversationIds),
                            epoch,
                        )
                    }
                }
                (this.third as Function0<Unit>).invoke()
            }

            9 -> {
                val nav = this.second as OrgAdminNav
                // Branches follow the OrgManageAction ordinal, so reordering that enum's constants
                // changes which action runs; a null id becomes 0 for adding members and for the
                // stored state, but the department branch skips it entirely.
                val id = this.third as Long?
                when ((this.first as OrgManageAction).ordinal) {
                    0 -> nav.addMember.invoke(id ?: 0L)

                    1, 2 -> {
                        (this.fourth as MutableState<Any?>).value = id ?: 0L
                    }

                    3 -> {
                        if (id != null) {
                            nav.dept.invoke(id)
                        }
                    }

                    4 -> nav.left.invoke()
                    5 -> nav.invites.invoke()
                    6 -> nav.admins.invoke()
                    else -> throw NoWhenBranchMatchedException()
                }
            }

            // The invite cancel is handed to AdminRunner rather than launched here, together with
            // the session, the invite and the state to update.
            10 -> {
                (this.first as AdminRunner).run {
                    cancelJoinInvite(
                        this.fourth as MutableState<im.app.ui.orgadmin.Loadable<List<OrgJoinInvite>>>,
                        this.second as AccountSession,
                        this.third as OrgJoinInvite,
                    )
                }
            }

            else -> {
                val viewModel = this.first as ReportViewModel
                val photoLauncher = this.second as ManagedActivityResultLauncher<PickVisualMediaRequest, *>
                val documentLauncher = this.fourth as ManagedActivityResultLauncher<PickVisualMediaRequest, *>
                kotlin.runCatching {
                    // Uses the same shot counting as the feedback branch, applied to the report
                    // screen: 0 to 2 existing shots use the photo launcher, and 3 or more use the
                    // document launcher.
                    val free = 4 - viewModel.shots.size
                    val request = this.third as PickVisualMediaRequest
                    if (free > 1) {
                        photoLauncher.launch(request)
                    } else {
                        documentLauncher.launch(request)
                    }
                }.onFailure {
                    Toasts.show("\u6ca1\u6709\u53ef\u7528\u7684\u76f8\u518c\u5e94\u7528")
                }
            }
        }
    }
}
