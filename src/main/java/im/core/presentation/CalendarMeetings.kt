package im.core.presentation

/** 日程关联的会议。 */
object CalendarMeetings {
    /** 日程详情里显示的会议。 */
    data class Detail(val meetingId: Long, val meetingNo: String, val title: String)
}
