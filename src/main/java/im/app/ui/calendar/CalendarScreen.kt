/*
 * The calendar (route calendar): a month or a week of days, swiped page by page, with a dot on the
 * days that have events, and below it the events of the selected day. 今天 goes back to today, +
 * creates an event on the selected day. The calendar syncs when the page opens.
 */
package im.app.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.IconButton48
import im.app.ui.components.InlineEmpty
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.TitleBarTextButton
import im.app.ui.components.rememberMinuteNow
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.CalendarEvent
import im.core.presentation.CalendarTime
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

/** The pager page of the current month (or week); earlier ones lie below it. */
internal const val MIN_MONTH_PAGE = 1200
/**
 * The pager holds twice this many pages, so the current week sits mid-range with 5200 weeks, about
 * a century, on either side. The month pager's 2400 pages likewise give 1200 months each way.
 */
internal const val MIN_WEEK_PAGE = 5200

/**
 * The selection is kept as one epoch day, and both pagers are driven from it. So 今天, a tap in
 * either grid and a change of mode all move the same value.
 */
@Composable
fun CalendarScreen(account: AccountSession, onBack: () -> Unit, openEvent: (Long) -> Unit, newEvent: (Long) -> Unit) {
    val c = LocalImColors.current
    val now = rememberMinuteNow()
    // now updates every minute, so today moves forward after midnight while the page stays open.
    val today = CalendarTime.dateOf(now)
    val events by remember(account) { account.db.calendar.observeAll() }.collectAsStateWithLifecycle(emptyList())
    // Stored as an epoch-day Long so rememberSaveable can keep it across recreation. The LocalDate
    // is rebuilt from it on the next line.
    var selectedDay by rememberSaveable { mutableStateOf(today.toEpochDay()) }
    val selected = LocalDate.ofEpochDay(selectedDay)
    var weekMode by rememberSaveable { mutableStateOf(false) }
    // Runs once per account, not on every recomposition.
    LaunchedEffect(account) { requestCalendarSync(account) }
    // Callers must pass a LocalDate; any other value fails the cast.
    val onSelect: (Any?) -> Unit = { d -> selectedDay = (d as LocalDate).toEpochDay() }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        // 今天 only resets the selection, and the pagers scroll to it through their selectedPage
        // effects. + passes the selected epoch day.
        SecondaryAppBar("日历", onBack, actions = {
            TitleBarTextButton("今天") { selectedDay = today.toEpochDay() }
            TitleBarTextButton(if (weekMode) "月" else "周") { weekMode = !weekMode }
            IconButton48(R.drawable.ic_add, onClick = { newEvent(selectedDay) })
        })
        WeekHeader()
        if (weekMode) WeekPager(today, selected, events, onSelect)
        else MonthPager(today, selected, events, onSelect) { }
        RowDivider()
        // 0L marks no event as selected. A null id from the list is ignored.
        DayList(selected, events, account.userId, 0L) { id -> if (id != null) openEvent(id) }
    }
}

/** 一 … 日 over the day columns. */
@Composable
fun WeekHeader() {
    val c = LocalImColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Each label gets equal weight, matching the seven equal-weight cells below.
        for (d in CalendarTime.WEEK_HEADER) {
            Text(d, Modifier.weight(1f), color = c.text4, style = ImType.meta, textAlign = TextAlign.Center)
        }
    }
}

/** Months page by page from [today]'s; [onSelect] gets a tapped day, [onMonth] the month swiped to. */
@Composable
fun MonthPager(today: LocalDate, selected: LocalDate, events: List<*>, onSelect: (Any?) -> Unit, onMonth: (Any?) -> Unit) {
    val base = YearMonth.from(today)
    // Page MIN_MONTH_PAGE is today's month; page p shows the month p − 1200 months away from it.
    val pager = rememberPagerState(MIN_MONTH_PAGE) { MIN_MONTH_PAGE * 2 }
    val current = remember { mutableStateOf(base) }
    val browse = remember { mutableStateOf(base) }
    // Recomputed only when the events list changes. Entries that are not CalendarEvent are
    // dropped.
    val days = remember(events) { eventDays(events.filterIsInstance<CalendarEvent>()) }
    LaunchedEffect(pager, base) { observeMonthPage(pager, base, current, browse) }
    // Also fires on the first composition, with the starting month.
    LaunchedEffect(browse.value) { onMonth(browse.value) }
    // Counts the months from base. For example, base month 11 and selected month 1 of the next
    // year give 1·12 + 1 − 11 = 2, so the page is 1202.
    val selectedPage = MIN_MONTH_PAGE + (YearMonth.from(selected).let { (it.year - base.year) * 12 + it.monthValue - base.monthValue })
    // Moves the pager when the selection lands in another month, for example after 今天 or a tap on
    // a dimmed day.
    LaunchedEffect(selectedPage) { scrollMonthToPage(pager, selectedPage) }
    HorizontalPager(pager, Modifier.fillMaxWidth()) { page ->
        MonthGrid(base.plusMonths((page - MIN_MONTH_PAGE).toLong()), days, selected, onSelect)
    }
}

/** Weeks page by page from [today]'s. */
@Composable
fun WeekPager(today: LocalDate, selected: LocalDate, events: List<*>, onSelect: (Any?) -> Unit) {
    val base = CalendarTime.weekStart(today)
    val pager = rememberPagerState(MIN_WEEK_PAGE) { MIN_WEEK_PAGE * 2 }
    val current = remember { mutableStateOf(base) }
    val select = remember { mutableStateOf(base) }
    val days = remember(events) { eventDays(events.filterIsInstance<CalendarEvent>()) }
    LaunchedEffect(pager, base) { observeWeekPage(pager, base, current, select) }
    // Both ends are week starts, so the difference divides evenly. A selection 10 days after
    // base's week start falls in the next week: 7/7 = 1, so the page is 5201. Earlier weeks give
    // negative offsets.
    val selectedPage = MIN_WEEK_PAGE + ((CalendarTime.weekStart(selected).toEpochDay() - base.toEpochDay()) / 7).toInt()
    LaunchedEffect(selectedPage) { scrollWeekToPage(pager, selectedPage) }
    HorizontalPager(pager, Modifier.fillMaxWidth()) { page ->
        val start = base.plusWeeks((page - MIN_WEEK_PAGE).toLong())
        Row(Modifier.fillMaxWidth()) {
            for (i in 0 until 7) {
                val d = start.plusDays(i.toLong())
                // In-month is always true here, so no day of a week is dimmed.
                DayCell(d, d == selected, d == today, true, d in days, Modifier.weight(1f), DateSelectAction(onSelect, d))
            }
        }
    }
}

/** The days of [month] in rows of a week, Monday first; days outside the month are dimmed. */
@Composable
fun MonthGrid(month: YearMonth, days: Map<*, *>, selected: LocalDate, onSelect: (Any?) -> Unit) {
    // Read separately from the pager's today, so the ring follows the minute clock.
    val today = CalendarTime.dateOf(rememberMinuteNow())
    val first = CalendarTime.weekStart(month.atDay(1))
    // Counts the rows from the first row's start to the month's last day. A 31-day month starting
    // in the seventh column has its first row begin 6 days early: 36/7 = 5, plus 1 gives 6 rows. A
    // 28-day month starting in the first column gives 27/7 + 1 = 4 rows.
    val weeks = ((month.atEndOfMonth().toEpochDay() - first.toEpochDay()) / 7 + 1).toInt()
    Column(Modifier.fillMaxWidth()) {
        for (w in 0 until weeks) {
            Row(Modifier.fillMaxWidth()) {
                for (i in 0 until 7) {
                    // Cells before the 1st and after the month's end show days of the neighbouring
                    // months.
                    val d = first.plusDays((w * 7 + i).toLong())
                    DayCell(d, d == selected, d == today, YearMonth.from(d) == month, days.containsKey(d), Modifier.weight(1f), DateSelectAction(onSelect, d))
                }
            }
        }
    }
}

/** One day: its number, ringed when today, filled when selected, with a dot when it has events. */
@Composable
fun DayCell(date: LocalDate, isSelected: Boolean, isToday: Boolean, isInMonth: Boolean, hasEvents: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = LocalImColors.current
    // The whole column, at least 48dp tall, is the tap target.
    Column(modifier.heightIn(min = 48.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(
                when {
                    isSelected -> c.accent
                    isToday -> c.fillQuiet
                    else -> c.surface
                },
            ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                date.dayOfMonth.toString(), style = ImType.body,
                color = when {
                    isSelected -> c.onAccent
                    // A day outside the month is dimmed even when it is today, unless it is
                    // selected.
                    !isInMonth -> c.text5
                    isToday -> c.accent
                    else -> c.text
                },
            )
        }
        // The dot is always laid out, drawn in the surface colour when the day is empty, so every
        // row keeps one height.
        Box(Modifier.padding(top = 2.dp).size(4.dp).clip(CircleShape).background(if (hasEvents) c.accent else c.surface))
    }
}

/** The events of [date], all-day ones first, then by start; a tap opens one. */
@Composable
fun DayList(date: LocalDate, events: List<CalendarEvent>, selfId: Long, selectedId: Long, openEvent: (Long?) -> Unit) {
    val c = LocalImColors.current
    val start = CalendarTime.dayStart(date)
    val end = CalendarTime.dayStart(date.plusDays(1))
    val dayEvents = remember(events, date) {
        // Tests overlap on half-open ranges, so an event ending exactly at the day's start, or
        // starting exactly at the next day's start, is left out. Sorting on !allDay puts false,
        // the all-day events, first, then orders by start time.
        events.filter { it.startAt < end && it.endAt > start }.sortedWith(compareBy({ !it.allDay }, { it.startAt }))
    }
    val now = rememberMinuteNow()
    Column(Modifier.fillMaxWidth()) {
        Text(CalendarTime.dateLabel(date, now), Modifier.padding(horizontal = PAGE_GUTTER, vertical = 10.dp), color = c.text3, style = ImType.meta)
        // The list below is still composed, with no items.
        if (dayEvents.isEmpty()) InlineEmpty("这一天没有日程", R.drawable.ic_calendar_month)
        LazyColumn(Modifier.fillMaxWidth()) {
            // Items are keyed by eventId, so ids must be unique within a day's list.
            items(dayEvents.size, key = { dayEvents[it].eventId }) { i -> eventRowItem(i, dayEvents, date, selfId, openEvent) }
        }
    }
}

/** One event of a day: its time on that day, title, place, and whether the viewer organizes it. */
@Composable
fun EventRow(event: CalendarEvent, date: LocalDate, selfId: Long, onClick: () -> Unit) {
    val c = LocalImColors.current
    val start = CalendarTime.dayStart(date)
    val end = CalendarTime.dayStart(date.plusDays(1))
    // Otherwise the shown start and end are clipped to this day, so an event running past midnight
    // shows the day's own start or end as its bound.
    val time = when {
        event.allDay -> "全天"
        // A timed event that covers the whole day also reads 全天.
        event.startAt <= start && event.endAt >= end -> "全天"
        else -> CalendarTime.hm(maxOf(event.startAt, start)) + "\n" + CalendarTime.hm(minOf(event.endAt, end))
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable(onClick = onClick).padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(time, Modifier.width(56.dp), color = c.text3, style = ImType.meta)
        // Meetings get the accent bar; other events get the link colour.
        Box(Modifier.width(3.dp).height(36.dp).background(if (event.meeting) c.accent else c.link))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(event.title, color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank place name is skipped, and the parts are joined with " · ".
            val sub = listOfNotNull(
                event.location?.name?.takeIf { it.isNotEmpty() },
                if (event.organizerId == selfId) "我发起的" else null,
            ).joinToString(" · ")
            // With neither part present, the second line is omitted.
            if (sub.isNotEmpty()) Text(sub, color = c.text4, style = ImType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Every day any of [events] covers, mapped to how many events it has. */
internal fun eventDays(events: List<CalendarEvent>): HashMap<LocalDate, Int> {
    val days = HashMap<LocalDate, Int>()
    for (e in events) {
        var d = CalendarTime.dateOf(e.startAt)
        // Subtracting 1 from endAt keeps an event that ends exactly at a day boundary from
        // counting the next day. maxOf limits an event whose end is at or before its start to its
        // start day.
        val last = CalendarTime.dateOf(maxOf(e.startAt, e.endAt - 1))
        var guard = 0
        // guard caps each event at 366 counted days.
        while (!d.isAfter(last) && guard++ < 366) {
            // Overlapping events add up, so the value is the number of events touching that day.
            days[d] = (days[d] ?: 0) + 1
            d = d.plusDays(1)
        }
    }
    return days
}
