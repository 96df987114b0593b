/*
 * Splits an assistant answer written in Markdown into display parts, and supplies small display
 * helpers. answerParts parses the answer and pulls out bullet lists whose items are all single 「…」
 * lines as suggested questions. Every other block goes through withCites, which turns [n] markers
 * whose n is in cites into LINK spans with an assistant-cite: URL. shownCitesWalk and citeNumber
 * read those URLs back.
 */
package im.core.presentation

import im.core.protocol.AssistantCite
import java.time.ZoneId

/**
 * 助手聊天界面的展示辅助：回答分段、引用角标、引用标题、错误文案和附件大小提示。
 */
object AssistantUi {

    /** 任务卡片一行：状态点、正文、侧边文字和可选原因。 */
    data class TaskLine(val dot: TaskDot, val text: String, val side: String = "", val reason: String? = null)
    enum class TaskDot { NONE, OK, BAD, NEXT }

    /**
     * 把回答拆成正文段和建议题：每项都只含一行「题」的列表块抽成建议题，
     * 其余块（加上引用链接后）归入正文段。
     */
    fun answerParts(answer: String, cites: Set<Int>): ArrayList<AnswerPart> {
        val blocks = Markdown.parse(answer, emptyList())
        val out = ArrayList<AnswerPart>()
        val md = ArrayList<MdBlock>()
        for (b in blocks) {
            // asks stays null unless b is a non-empty bullet list in which every item qualifies.
            val asks = (b as? MdBlock.Bullets)?.items?.takeIf { it.isNotEmpty() }?.let { items ->
                // 每项须是只含一行的「题」，有一项不是就整块留作正文。
                val texts = ArrayList<String>(items.size)
                for (it in items) {
                    val m = (it.blocks.singleOrNull() as? MdBlock.Paragraph)?.text?.text?.trim()
                        ?.let { s -> ASK.matchEntire(s) } ?: return@let null
                    texts.add(m.groupValues[1].trim().takeIf { s -> s.isNotEmpty() } ?: return@let null)
                }
                texts
            }
            if (asks != null) {
                // Pending body blocks are flushed first, so text before and after a question list
                // becomes separate Md parts; a copy is taken because md is cleared and reused.
                if (md.isNotEmpty()) { out.add(AnswerPart.Md(md.toList())); md.clear() }
                out.add(AnswerPart.Asks(asks))
            } else md.add(withCites(b, cites))
        }
        // Trailing body blocks are flushed here; an answer with no blocks yields an empty list.
        if (md.isNotEmpty()) out.add(AnswerPart.Md(md.toList()))
        return out
    }

    /** 建议题的一行：整行是「题」。 */
    val ASK = Regex("^「(.+)」$")

    /** 北京时间。 */
    val BEIJING: ZoneId = ZoneId.of("Asia/Shanghai")

    /**
     * 把块里文字的 [n] 角标变成 `assistant-cite:<n>` 链接；cites 为空时原样返回，代码块和分隔线不动。
     */
    fun withCites(block: MdBlock, cites: Set<Int>): MdBlock {
        if (cites.isEmpty()) return block
        return when (block) {
            is MdBlock.Paragraph -> MdBlock.Paragraph(citeText(block.text, cites))
            is MdBlock.Heading -> MdBlock.Heading(block.level, citeText(block.text, cites))
            is MdBlock.Bullets -> MdBlock.Bullets(
                block.items.map { i -> MdItem(i.marker, i.blocks.map { withCites(it, cites) }) },
                block.ordered,
            )
            is MdBlock.Quote -> MdBlock.Quote(block.blocks.map { withCites(it, cites) })
            is MdBlock.Table -> MdBlock.Table(
                block.header.map { citeText(it, cites) },
                block.aligns,
                block.rows.map { r -> r.map { citeText(it, cites) } },
            )
            is MdBlock.Code, MdBlock.Rule -> block
        }
    }

    /**
     * Allows one to three digits, so [7] and [123] match but [1234] does not.
     */
    val CITE = Regex("\\[(\\d{1,3})]")

    fun citeText(t: MdText, cites: Set<Int>): MdText {
        // Only numbers in cites become links: for "see [12]." with 12 in cites, the match range is
        // 4..7, giving a span from 4 to 8 (end exclusive) with URL assistant-cite:12.
        val found = CITE.findAll(t.text).filter { it.groupValues[1].toIntOrNull() in cites }
            .map { MdSpan(it.range.first, it.range.last + 1, MdStyle.LINK, CITE_PREFIX + it.groupValues[1]) }
            .toList()
        if (found.isEmpty()) return t
        // Existing spans are kept, and the new links are merged in by start offset; the text
        // itself is unchanged.
        return MdText(t.text, (t.spans + found).sortedWith(compareBy { it.start }))
    }

    /**
     * citeText writes this prefix and citeNumber reads it, so both depend on the same value.
     */
    const val CITE_PREFIX = "assistant-cite:"

    /** 把文字里引用链接的编号收进 set。 */
    fun shownCitesText(set: HashSet<Int>, t: MdText) { t.links.forEach { citeNumber(it.url)?.let(set::add) } }

    /**
     * Recursively adds every linked citation number in the block, including list items, quotes,
     * the table header and the cells; code blocks and rules add nothing.
     */
    fun shownCitesWalk(set: HashSet<Int>, b: MdBlock) {
        when (b) {
            is MdBlock.Paragraph -> shownCitesText(set, b.text)
            is MdBlock.Heading -> shownCitesText(set, b.text)
            is MdBlock.Bullets -> b.items.forEach { it.blocks.forEach { x -> shownCitesWalk(set, x) } }
            is MdBlock.Quote -> b.blocks.forEach { shownCitesWalk(set, it) }
            is MdBlock.Table -> (listOf(b.header) + b.rows).forEach { row -> row.forEach { shownCitesText(set, it) } }
            is MdBlock.Code, MdBlock.Rule -> Unit
        }
    }

    /**
     * Ordinary links, and prefixed links whose remainder is not an integer, give null.
     */
    fun citeNumber(url: String): Int? {
        if (!url.startsWith(CITE_PREFIX)) return null
        return url.removePrefix(CITE_PREFIX).toIntOrNull()
    }

    /** 引用条标题：聊天消息优先用会话名、知识库/文件优先用文件名，其余用标题或网址；都为空时用默认文案。 */
    fun citeTitle(c: AssistantCite): String = when (c.kind) {
        "message" -> "${c.convName.ifBlank { c.title }.ifBlank { "聊天消息" }}"
        "file", "kb" -> c.name.ifBlank { c.title }.ifBlank { "文件" }
        else -> c.title.ifBlank { c.url }.ifBlank { "网页" }
    }

    /** 附件大小的客户端预判：图片超过 4 MB、其他文件超过 20 MB 时返回提示，否则 null。 */
    fun tooLarge(size: Long, isImage: Boolean): String? = when {
        // Limits are in bytes: 4L shl 20 is 4,194,304 and 20L shl 20 is 20,971,520, so a size
        // exactly at the limit passes.
        isImage && size > 4L shl 20 -> "图片超过 4 MB，不能添加"
        !isImage && size > 20L shl 20 -> "文件超过 20 MB，不能添加"
        else -> null
    }

    /**
     * Any code not listed, including negatives, gets the generic failure message.
     */
    fun errorText(errCode: Int): String = when (errCode) {
        0 -> "网络不可用，请稍后再试"
        1004 -> "操作太频繁，请稍后再试"
        4003 -> "已经不在了"
        20000 -> "企业没有开通极客家助手"
        20001 -> "上一个问题还在回答"
        20002 -> "只能重新生成最后一条回答"
        20003 -> "这张卡片已经失效"
        20004 -> "定时任务最多 20 个，请先删掉不用的"
        20005 -> "记忆最多 200 条，请先删掉不用的"
        20006 -> "这类信息不会记在记忆里"
        20007 -> "这个提问已失效"
        20008 -> "这条记忆刚被改过"
        else -> "操作失败，请稍后再试"
    }

    /** 确认卡片一行（标题 + 值）。 */
    data class ConfirmRow(val title: String, val value: String)

    /** 会话标记：文字 + 是否强调。 */
    data class SessionMark(val text: String, val strong: Boolean)
}
