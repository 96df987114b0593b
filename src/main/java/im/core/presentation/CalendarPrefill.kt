package im.core.presentation

import im.core.model.CalendarLocation

/** 从消息建日程时带入的标题、备注与地点。 */
data class CalendarPrefill(val title: String, val notes: String, val location: CalendarLocation?)
