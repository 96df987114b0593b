/*
 * One page block: id, revision, slot, sort order, time window, closable flag and typed content.
 */
package im.core.presentation

data class PageBlock(
    val blockId: Long,
    val rev: Long,
    val source: String,
    val slot: String,
    val type: String,
    val sort: Int,
    val startAt: Long,
    val endAt: Long,
    val closable: Boolean,
    val content: PageBlockContent,
)
