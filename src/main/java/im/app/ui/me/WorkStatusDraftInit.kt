/*
 * Builds a work-status draft from the user's current status and writes it into four caller-owned
 * states: initialize finds the status active right now, maps it to a kind, custom text, clear
 * option and custom expiry, then stores them.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import im.core.model.User
import im.core.presentation.CalendarTime
import im.core.presentation.WorkStatusDraft
import im.core.presentation.WorkStatuses
import im.core.presentation.WorkStatuses.ClearOption

// 打开即填充草稿（唯一一次）；用户在做选择后永不被覆盖
internal class WorkStatusDraftInit(
    private val me: User?,
    private val inited: MutableState<Boolean>,
    private val kindState: MutableState<String?>,
    private val customTextState: MutableState<String>,
    private val clearState: MutableState<ClearOption>,
    private val customAtState: MutableLongState,
) {
    fun initialize() {
        // A null user returns without setting inited, so a later call made once the user has
        // loaded can still fill the draft.
        val m = me ?: return
        if (inited.value) return
        val now = System.currentTimeMillis()
        val active = WorkStatuses.active(m.workStatus, now)
        val draft =
            if (active == null) {
                // With no active status, the draft starts empty with TODAY_END preselected.
                WorkStatusDraft(kind = null, customText = "", clear = ClearOption.TODAY_END, customAt = 0L)
            } else {
                // A kind outside the presets is shown as "custom", with its text moved into
                // customText.
                val preset = active.kind in WorkStatuses.presetKinds
                val opt =
                    when {
                        // An expiry of zero or less means never. An expiry equal to the start of
                        // tomorrow maps to TODAY_END, one equal to the start of the day seven days
                        // after this week's start maps to WEEK_END, and any other time becomes
                        // CUSTOM.
                        active.expireAt <= 0L -> ClearOption.NEVER
                        active.expireAt == CalendarTime.dayStart(CalendarTime.dateOf(now).plusDays(1)) -> ClearOption.TODAY_END
                        active.expireAt == CalendarTime.dayStart(CalendarTime.weekStart(CalendarTime.dateOf(now)).plusDays(7)) -> ClearOption.WEEK_END
                        else -> ClearOption.CUSTOM
                    }
                WorkStatusDraft(
                    kind = if (preset) active.kind else "custom",
                    customText = if (preset) "" else active.text,
                    clear = opt,
                    customAt = if (opt == ClearOption.CUSTOM) active.expireAt else 0L,
                )
            }
        kindState.value = draft.kind
        customTextState.value = draft.customText
        clearState.value = draft.clear
        customAtState.longValue = draft.customAt
        // inited is set last, after all four states hold the draft.
        inited.value = true
    }
}
