/*
 * Holds plain display data for the workbench cards: a calendar card built from event rows, and a
 * card for a meeting in progress.
 */
package im.core.presentation

/**
 * 工作台卡片的展示数据。
 */
object WorkbenchCards {

    data class CalendarCard(
        val dateText: String,
        val rows: ArrayList<CalendarRow>,
        val pendingText: String?,
        val pending: Int,
        val moreText: String?,
    )

    data class CalendarRow(
        val eventId: Long,
        val title: String,
        val line: String,
        val highlight: Boolean,
        val meeting: Boolean,
    )

    /** 进行中的会议卡。 */
    data class LiveMeeting(val meetingId: Long, val title: String, val line: String)
}
