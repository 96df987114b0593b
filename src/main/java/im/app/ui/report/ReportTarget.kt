/*
 * What is being reported: a user (type 1), a group (type 2) or chat messages (type 3, the seqs of
 * conversation cid sent by userId), as the "report/{type}" route carries it.
 */
package im.app.ui.report

/** 举报对象。 */
data class ReportTarget(
    val type: Int,
    val userId: Long,
    val groupId: Long,
    val cid: Long,
    val seqs: List<Long>,
)
