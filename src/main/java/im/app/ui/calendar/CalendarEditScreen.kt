/*
 * Creating or editing a calendar event (route calendar/edit): title, all-day, start and end (picked
 * in DateTimeSheet), the place (typed, or picked on the map through calendar/location), the
 * attendees (the org member picker), the reminder, a video meeting and notes. 完成 saves through the
 * account's calendar. SheetBar is the cancel / title / confirm bar of the calendar's sheets.
 */
package im.app.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import im.app.AccountSession
import im.app.ui.components.ActionSheet
import im.app.ui.components.Divider
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.ImTextField
import im.app.ui.components.LoadingState
import im.app.ui.components.MenuRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SectionGap
import im.app.ui.components.SheetAction
import im.app.ui.components.SwitchRow
import im.app.ui.components.TextLink
import im.app.ui.components.Toasts
import im.app.ui.components.TopBarButton
import im.app.ui.components.rememberMinuteNow
import im.app.ui.container.OrgMemberPickRequest
import im.app.ui.container.OrgMemberPickerSheet
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.CalendarInput
import im.core.model.CalendarLocation
import im.core.model.User
import im.core.presentation.CalendarDraft
import im.core.presentation.CalendarPrefill
import im.core.presentation.CalendarTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The place editor closed without changing the place. */
internal val KEEP = CalendarLocation("", "", 0.0, 0.0)

/** Which time the date-and-time sheet sets: the start (moving the event) or the end. */
internal class TimePicker(val start: Boolean)

/** The width Material's date picker lays itself out at. */
internal val DATE_PICKER_WIDTH = 360.dp

@Composable
fun CalendarEditScreen(
    account: AccountSession,
    eventId: Long,
    epochDay: Long,
    booking: Boolean,
    prefill: CalendarPrefill?,
    place: StateFlow<List<String>?>,
    onPickPlace: () -> Unit,
    consumePlace: () -> Unit,
    onBack: () -> Unit,
    onSaved: (Long) -> Unit,
    onGone: () -> Unit,
) {
    val c = LocalImColors.current
    // The view model keeps the draft and the editing flags across configuration changes.
    val vm: CalendarEditViewModel = viewModel()
    val usersNow by account.users.collectAsStateWithLifecycle()
    val users = remember { mutableStateOf<Map<Long, User>>(emptyMap()) }
    // The latest users map is copied into a state on every recomposition. The loader effect, which
    // user changes don't restart, then reads the current map through it.
    users.value = usersNow
    // Keyed on account and eventId. The draft is loaded once per event, not on each recomposition.
    LaunchedEffect(account, eventId) { loadCalendarEditDraft(vm, eventId, account, onGone, prefill, booking, epochDay, users) }
    val staged by place.collectAsStateWithLifecycle()
    val picked = remember { mutableStateOf<List<String>?>(null) }
    // Same pattern as users: the effect reads the newest staged place through picked.
    picked.value = staged
    // Runs each time a new place is staged by the map page.
    LaunchedEffect(staged) { applyPickedPlace(vm, consumePlace, picked) }
    val timePicker = remember { mutableStateOf<TimePicker?>(null) }
    val picking = remember { mutableStateOf<OrgMemberPickRequest?>(null) }
    val reminderSheet = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val now = rememberMinuteNow()
    // Null until loaded, and the form below waits on it.
    val draft = vm.draft
    Column(Modifier.fillMaxSize().background(c.surfaceSoft)) {
        // A positive eventId means editing an existing event. Anything else means creating one.
        SecondaryAppBar(if (eventId > 0) "编辑日程" else "新建日程", onBack, actions = {
            if (draft != null) CalendarEditSaveButton(vm, draft, eventId, account, onSaved, onGone)()
        })
        if (draft == null) {
            LoadingState()
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Box(Modifier.background(c.surface).padding(PAGE_GUTTER, 10.dp)) {
                ImTextField(draft.title, CalendarEditDraftAction(vm, draft, 0), placeholder = "添加标题")
            }
            SectionGap()
            SwitchRow("全天", draft.allDay, true) { CalendarEditDraftAction(vm, draft, 1).invoke(it) }
            MenuRow(null, "开始", CalendarTime.fieldText(draft.startAt, now, draft.allDay), true) { timePicker.value = TimePicker(true) }
            // For all-day events the field shows endAt − 1 ms. An end stored exactly at a day's
            // midnight therefore displays as the day before.
            MenuRow(null, "结束", CalendarTime.fieldText(if (draft.allDay) draft.endAt - 1 else draft.endAt, now, draft.allDay)) {
                timePicker.value = TimePicker(false)
            }
            SectionGap()
            // While the flag is set, the place row turns into the inline text editor.
            if (vm.editingLocation) {
                Column(Modifier.background(c.surface).padding(PAGE_GUTTER, 10.dp)) {
                    ImTextField(vm.locationText, CalendarEditLocationTextChange(vm), placeholder = "地点")
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        TextLink("在地图上选", onClick = onPickPlace)
                        Box(Modifier.weight(1f))
                        TextLink("完成") {
                            // Surrounding spaces are dropped, so text of spaces only counts as
                            // empty.
                            val text = vm.locationText.trim()
                            // A map-picked place wins over typed text. Empty text gives null, and
                            // any other text becomes a place with that name and zero coordinates.
                            CalendarEditScreenLambda6(vm).invoke(
                                when {
                                    vm.locationPicked != null -> vm.locationPicked as CalendarLocation
                                    text.isEmpty() -> null
                                    else -> CalendarLocation(text, "", 0.0, 0.0)
                                },
                            )
                        }
                    }
                }
            } else {
                MenuRow(null, "地点", draft.location?.name ?: "添加地点", true) {
                    // The editor starts from the draft's current place, both its name and the
                    // picked value.
                    vm.locationText = draft.location?.name.orEmpty()
                    vm.locationPicked = draft.location
                    vm.editingLocation = true
                }
            }
            MenuRow(null, "参与人", if (draft.attendeeIds.isEmpty()) "添加参与人" else "${draft.attendeeIds.size}人", true) {
                // The picker runs as a coroutine in the screen scope.
                scope.launch { PickAttendeesCoroutine(account, draft, vm, picking).invoke() }
            }
            // Reminders are shown without duplicates, in ascending order, joined with 、. An empty
            // list shows 不提醒.
            MenuRow(null, "提醒", draft.reminders.distinct().sorted().joinToString("、") { reminderLabel(it) }.ifEmpty { "不提醒" }, true) {
                reminderSheet.value = true
            }
            SwitchRow("视频会议", draft.meeting) { vm.draft = draft.copy(meeting = it) }
            SectionGap()
            Box(Modifier.background(c.surface).padding(PAGE_GUTTER, 10.dp)) {
                ImTextField(
                    draft.notes, CalendarEditDraftAction(vm, draft, 3), placeholder = "添加描述",
                    singleLine = false, minHeight = 96.dp,
                )
            }
        }
    }
    val tp = timePicker.value
    // return@Column only leaves the Column lambda, so the sheets below still run and must check
    // the draft themselves.
    if (tp != null && draft != null) {
        DateTimeSheet(
            if (tp.start) "开始时间" else "结束时间",
            if (tp.start) draft.startAt else if (draft.allDay) draft.endAt - 1 else draft.endAt,
            draft.allDay,
            { timePicker.value = null },
            CalendarEditScreenLambda8(tp.start, vm, draft, timePicker),
        )
    }
    if (reminderSheet.value && draft != null) {
        // All-day events offer two fixed offsets and timed events six. Each label comes from
        // reminderLabel.
        val choices = if (draft.allDay) listOf(-540, 1440 - 540) else listOf(0, 5, 15, 30, 60, 1440)
        ActionSheet(
            { reminderSheet.value = false },
            listOf(SheetAction("不提醒") { vm.draft = vm.draft?.copy(reminders = emptyList()) }) +
                choices.map { m -> SheetAction(reminderLabel(m)) { vm.draft = vm.draft?.copy(reminders = listOf(m)) } },
        )
    }
    // The member picker shows while a request is pending. Dismissing it clears the request.
    picking.value?.let { request ->
        OrgMemberPickerSheet(account, request, emptyList(), false, {}) { picking.value = null }
    }
}

/** Saves the draft: the end must come after the start; the save runs in [scope] once. */
internal fun submitCalendarEdit(
    eventId: Long,
    account: AccountSession,
    vm: CalendarEditViewModel,
    draft: CalendarDraft,
    onGone: () -> Unit,
    onSaved: (Long) -> Unit,
    scope: CoroutineScope,
) {
    // Taps that arrive while a save is in flight are ignored.
    if (vm.saving) return
    // An end equal to the start is rejected too, not only an earlier one.
    if (draft.endAt <= draft.startAt) {
        Toasts.show("结束时间要晚于开始时间")
        return
    }
    // The flag is set before launching, so a second call made before the coroutine starts returns
    // at the guard above.
    vm.saving = true
    // The title is trimmed and the attendee ids are passed as a new ArrayList.
    val input = CalendarInput(
        draft.title.trim(), draft.startAt, draft.endAt, draft.allDay, draft.location, draft.notes,
        draft.reminders, ArrayList(draft.attendeeIds), draft.meeting,
    )
    scope.launch { SubmitCoroutine(eventId, account, input, vm, onSaved, onGone).invoke() }
}

/** Picks a day and, unless [allDay], a time; [onConfirm] gets the moment chosen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimeSheet(title: String, millis: Long, allDay: Boolean, onDismiss: () -> Unit, onConfirm: (Long) -> Unit) {
    val date = CalendarTime.dateOf(millis)
    val time = CalendarTime.timeOf(millis)
    // Material's DatePicker works in UTC midnight milliseconds, so the epoch day is multiplied by
    // the length of a day. Epoch day 2 becomes 172,800,000.
    val dateState = rememberDatePickerState(initialSelectedDateMillis = date.toEpochDay() * 86_400_000L)
    // The final true selects the 24-hour clock.
    val timeState = rememberTimePickerState(time.hour, time.minute, true)
    ImBottomSheet(onDismiss) { sheet ->
        SheetBar(title, { sheet.dismiss() }, remember(dateState, timeState, sheet, onConfirm) {
            im.app.ui.announce.AnnouncementsLambda14(dateState, date, allDay, timeState, sheet, onConfirm)
        })
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            DatePicker(dateState, title = null, headline = null, showModeToggle = false)
            // All-day events pick a day only, with no time input.
            if (!allDay) {
                Box(Modifier.fillMaxWidth().padding(bottom = 16.dp), contentAlignment = Alignment.Center) { TimeInput(timeState) }
            }
        }
    }
}

/** A sheet's bar: 取消 on the left, the title in the middle, 确定 on the right. */
@Composable
fun SheetBar(title: String, onCancel: () -> Unit, onConfirm: () -> Unit) {
    val c = LocalImColors.current
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
        // Cancel gets a 64 dp wide target that is at least 48 dp high.
        Box(Modifier.width(64.dp).heightIn(min = 48.dp).clickable(onClick = onCancel), contentAlignment = Alignment.Center) {
            Text("取消", color = c.text2, style = ImType.panel)
        }
        Text(title, Modifier.weight(1f), color = c.text, style = ImType.head, textAlign = TextAlign.Center, maxLines = 1)
        // The boxes on both sides are 64 dp wide, so the title stays centred between them.
        Box(Modifier.width(64.dp), contentAlignment = Alignment.Center) { TopBarButton("确定", onClick = onConfirm) }
    }
    // The divider sits under the bar, separating it from the sheet's content.
    Divider()
}
