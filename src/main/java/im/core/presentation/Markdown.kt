/*
 * A small Markdown reader for chat text and assistant answers: fenced code, headings, rules,
 * quotes, bullet and ordered lists, pipe tables and paragraphs, with bold, italic, strike, inline
 * code, links and bare http(s) links inside. Mention ranges (offsets into the raw text) are kept
 * literal and marked as MENTION, so a name holding '*' or '_' is never read as markup.
 */
package im.core.presentation

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Parsing is line-based: parse splits the text into lines with their raw offsets, and Reader
 * groups them into blocks. Inline then styles each block's text while mapping every output
 * character back to the raw index for mention checks.
 */
object Markdown {

    /** 消息内容 `mentions` 里各个 @ 在原文中的下标区间。 */
    fun mentionRanges(obj: JsonObject): List<IntRange> =
        (obj["mentions"] as? JsonArray).orEmpty().mapNotNull { e ->
            val m = e as? JsonObject ?: return@mapNotNull null
            val offset = CardUi.long("offset", m).toInt()
            val length = CardUi.long("length", m).toInt()
            // Entries with a negative offset or a non-positive length are dropped; offset 3 with
            // length 4 gives 3..6.
            if (offset >= 0 && length > 0) offset until offset + length else null
        }

    fun parse(text: String, mentions: List<IntRange>): List<MdBlock> {
        val lines = ArrayList<Line>()
        var start = 0
        for (part in text.split('\n')) {
            lines.add(Line(part.removeSuffix("\r"), start))
            // The +1 covers the '\n' that split removed, and part.length still includes any '\r',
            // so "ab\r\ncd" gives offsets 0 and 4 as in the raw text.
            start += part.length + 1
        }
        return Reader(mentions).blocks(lines)
    }

    /** 去掉标记后的纯文字：块之间换行，列表项带上记号。 */
    fun plain(text: String, mentions: List<IntRange>): String =
        parse(text, mentions).joinToString("\n") { plainOf(it) }

    /**
     * Quotes and list items hold nested blocks, so this recurses; every block kind has a branch.
     */
    private fun plainOf(block: MdBlock): String = when (block) {
        is MdBlock.Paragraph -> block.text.text
        is MdBlock.Heading -> block.text.text
        is MdBlock.Quote -> block.blocks.joinToString("\n") { plainOf(it) }
        is MdBlock.Bullets -> block.items.joinToString("\n") { item ->
            item.marker + " " + item.blocks.joinToString("\n") { plainOf(it) }
        }
        is MdBlock.Code -> block.code
        is MdBlock.Table -> (listOf(block.header) + block.rows).joinToString("\n") { row -> row.joinToString(" ") { it.text } }
        // A rule becomes an empty string, which shows as a blank line between its neighbours.
        MdBlock.Rule -> ""
    }

    /** 一行原文与它在整段原文里的起点。 */
    private class Line(val text: String, val offset: Int) {
        /**
         * n is clamped to the text length, so the offset never runs past the line end and always
         * stays in step with the text.
         */
        fun drop(n: Int) = Line(text.substring(minOf(n, text.length)), offset + minOf(n, text.length))
    }

    /**
     * Up to three leading spaces, then ``` or ~~~; group 2 is the info word, which ends at
     * whitespace or a backtick and is used as the language.
     */
    private val FENCE = Regex("^\\s{0,3}(```|~~~)\\s*([^`\\s]*).*$")
    /**
     * One to six '#' followed by whitespace; closing '#'s are stripped, so "## Title ##" is level
     * 2 "Title", while "#x" is not a heading.
     */
    private val HEADING = Regex("^\\s{0,3}(#{1,6})\\s+(.*?)(?:\\s+#+)?\\s*$")
    /**
     * Three or more of the same '-', '*' or '_', with optional spaces between them, so "- - -" is
     * a rule.
     */
    private val RULE = Regex("^\\s{0,3}([-*_])(\\s*\\1){2,}\\s*$")
    /**
     * The '>' marker plus one optional space after it is what gets removed from quoted lines.
     */
    private val QUOTE = Regex("^\\s{0,3}> ?")
    /**
     * Group 1 is the indent and group 2 the marker: '-', '*', '+' or 1–9 digits followed by '.' or
     * ')'. Whitespace must follow the marker.
     */
    private val ITEM = Regex("^(\\s*)([-*+]|\\d{1,9}[.)])\\s+")
    private val TABLE_SEP = Regex("^\\s*\\|?\\s*:?-+:?\\s*(\\|\\s*:?-+:?\\s*)*\\|?\\s*$")
    /**
     * Only these characters can be backslash-escaped; a backslash before any other character stays
     * literal.
     */
    private val PUNCT = "\\`*_{}[]()#+-.!|~>"

    private class Reader(private val mentions: List<IntRange>) {

        /**
         * Each branch advances i, which is what ends the loop.
         */
        fun blocks(lines: List<Line>): List<MdBlock> {
            val out = ArrayList<MdBlock>()
            var i = 0
            while (i < lines.size) {
                val line = lines[i]
                val t = line.text
                if (t.isBlank()) { i++; continue }
                FENCE.matchEntire(t)?.let { m ->
                    val fence = m.groupValues[1]
                    val code = ArrayList<String>()
                    i++
                    while (i < lines.size && !lines[i].text.trimStart().startsWith(fence)) code.add(lines[i++].text)
                    i++
                    out.add(MdBlock.Code(code.joinToString("\n"), m.groupValues[2].ifEmpty { null }))
                    // let returns Unit, which is non-null, so the run block below is skipped once
                    // a fence was handled.
                    return@let
                } ?: run {
                    val heading = HEADING.matchEntire(t)
                    when {
                        heading != null -> {
                            val body = heading.groups[2]!!
                            // The text is cut to the heading body while keeping its offset, so
                            // mention ranges still line up with the raw text.
                            out.add(MdBlock.Heading(heading.groupValues[1].length, inline(listOf(line.drop(body.range.first).let {
                                Line(it.text.substring(0, body.value.length), it.offset)
                            }))))
                            i++
                        }
                        RULE.matches(t) -> { out.add(MdBlock.Rule); i++ }
                        // Every following non-blank line joins the quote, with or without '>'. The
                        // inner lines are parsed again, so quotes can hold lists, code and more.
                        QUOTE.containsMatchIn(t) -> {
                            val inner = ArrayList<Line>()
                            while (i < lines.size && lines[i].text.isNotBlank()) {
                                val q = QUOTE.find(lines[i].text)
                                inner.add(if (q != null) lines[i].drop(q.range.last + 1) else lines[i])
                                i++
                            }
                            out.add(MdBlock.Quote(blocks(inner)))
                        }
                        // list consumes the lines it uses and returns the next index.
                        ITEM.containsMatchIn(t) -> i = list(lines, i, out)
                        // Lists are tested first, so "- a | b" is a list item. A table needs a
                        // pipe on this line and a dash separator line right after it.
                        i + 1 < lines.size && t.contains('|') && TABLE_SEP.matches(lines[i + 1].text) &&
                            lines[i + 1].text.contains('-') -> i = table(lines, i, out)
                        else -> {
                            val para = ArrayList<Line>()
                            // The first line is always taken, so this loop makes progress. Later
                            // lines stop the paragraph when they are blank or start a block; a
                            // table line does not count as a block start, so it joins the
                            // paragraph.
                            while (i < lines.size && lines[i].text.isNotBlank() && (para.isEmpty() || !startsBlock(lines, i))) {
                                para.add(lines[i++])
                            }
                            out.add(MdBlock.Paragraph(inline(para)))
                        }
                    }
                }
            }
            return out
        }

        private fun startsBlock(lines: List<Line>, i: Int): Boolean {
            val t = lines[i].text
            return FENCE.matches(t) || HEADING.matches(t) || RULE.matches(t) || QUOTE.containsMatchIn(t) ||
                ITEM.containsMatchIn(t)
        }

        /** 一串列表项；缩进比记号深的后续行、以及紧跟的普通行都归上一项。 */
        private fun list(lines: List<Line>, from: Int, out: MutableList<MdBlock>): Int {
            // Safe because blocks only calls list after ITEM matched this same line.
            val first = ITEM.find(lines[from].text)!!
            val indent = first.groupValues[1].length
            val ordered = first.groupValues[2][0].isDigit()
            val items = ArrayList<MdItem>()
            var i = from
            while (i < lines.size) {
                val m = ITEM.find(lines[i].text) ?: break
                // A change in indent or between numbered and bulleted ends the list, so "- a"
                // followed by "1. b" gives two lists.
                if (m.groupValues[1].length != indent || m.groupValues[2][0].isDigit() != ordered) break
                val body = ArrayList<Line>()
                body.add(lines[i].drop(m.range.last + 1))
                // The column after the marker and its spaces: "- foo" gives 2, "10. x" gives 4.
                val contentIndent = m.range.last + 1
                i++
                while (i < lines.size) {
                    val t = lines[i].text
                    if (t.isBlank()) {
                        // A blank line stays in the item only when the next line is indented to
                        // the content column. Otherwise the item ends, and so does the list,
                        // because ITEM cannot match a blank line; "- a", a blank line, then "- b"
                        // yields two lists.
                        if (i + 1 < lines.size && leading(lines[i + 1].text) >= contentIndent) { body.add(lines[i++]); continue }
                        break
                    }
                    val lead = leading(t)
                    // Lines indented past the marker belong to the item, losing at most
                    // contentIndent spaces, which lets nested lists parse in the recursive call.
                    // Unindented lines are lazy continuations unless they start a block.
                    if (lead > indent) body.add(lines[i].drop(minOf(lead, contentIndent)))
                    else if (!startsBlock(lines, i)) body.add(lines[i].drop(lead))
                    else break
                    i++
                }
                // Numbers are kept as written and ')' becomes '.', so "3)" shows as "3."; items
                // are not renumbered.
                val marker = if (ordered) m.groupValues[2].dropLast(1) + "." else "•"
                items.add(MdItem(marker, blocks(body)))
            }
            out.add(MdBlock.Bullets(items, ordered))
            return i
        }

        /**
         * Only spaces count as indent; tabs do not.
         */
        private fun leading(t: String): Int = t.length - t.trimStart(' ').length

        private fun table(lines: List<Line>, from: Int, out: MutableList<MdBlock>): Int {
            val header = cells(lines[from])
            // ":-:" gives centre, "-:" gives end, and anything else, including ":-", gives start.
            val aligns = cells(lines[from + 1]).map { c ->
                val s = c.text.trim()
                when {
                    s.startsWith(":") && s.endsWith(":") -> MdAlign.CENTER
                    s.endsWith(":") -> MdAlign.END
                    else -> MdAlign.START
                }
            }
            val rows = ArrayList<List<MdText>>()
            var i = from + 2
            while (i < lines.size && lines[i].text.isNotBlank() && lines[i].text.contains('|')) {
                val row = cells(lines[i]).map { inline(listOf(it)) }
                // The separator's cell count fixes the column count: missing cells become empty
                // and extra cells are dropped.
                rows.add(List(aligns.size) { row.getOrNull(it) ?: MdText("", emptyList()) })
                i++
            }
            out.add(MdBlock.Table(List(aligns.size) { header.getOrNull(it)?.let { c -> inline(listOf(c)) } ?: MdText("", emptyList()) }, aligns, rows))
            return i
        }

        /** 按 `|` 切单元格（反斜杠转义的不算），去掉首尾的竖线与空白。 */
        private fun cells(line: Line): List<Line> {
            val t = line.text
            val out = ArrayList<Line>()
            var start = 0
            var k = 0
            while (k <= t.length) {
                // k == t.length flushes the last cell. An escaped "\|" does not split; its
                // backslash is left for inline to remove, since '|' is in PUNCT.
                if (k == t.length || (t[k] == '|' && (k == 0 || t[k - 1] != '\\'))) {
                    out.add(line.drop(start).let { Line(it.text.substring(0, k - start), it.offset) })
                    start = k + 1
                }
                k++
            }
            // Outer pipes leave empty edge cells, which are removed here: "| a | b |" becomes
            // ["a", "b"].
            if (out.isNotEmpty() && out.first().text.isBlank()) out.removeAt(0)
            if (out.isNotEmpty() && out.last().text.isBlank()) out.removeAt(out.size - 1)
            return out.map { c ->
                val lead = c.text.length - c.text.trimStart().length
                // The offset moves past the leading whitespace, so the trimmed cell still maps to
                // its raw position.
                Line(c.text.trim(), c.offset + lead)
            }
        }

        /** 把几行拼成一段行内文字（行间换行），每个字符记着它在原文里的下标。 */
        fun inline(lines: List<Line>): MdText {
            val sb = StringBuilder()
            val raw = ArrayList<Int>()
            lines.forEachIndexed { n, l ->
                if (n > 0) { sb.append('\n'); raw.add(-1) }
                sb.append(l.text)
                for (k in l.text.indices) raw.add(l.offset + k)
            }
            val out = StringBuilder()
            val spans = ArrayList<MdSpan>()
            Inline(sb.toString(), raw.toIntArray()).run(0, sb.length, out, spans)
            // Outer spans are added after their nested ones, so sorting puts them back in start
            // order.
            return MdText(out.toString(), spans.sortedBy { it.start })
        }

        private inner class Inline(val s: String, val raw: IntArray) {

            /**
             * Returns the first mention range that contains the raw index; -1 never matches.
             */
            private fun mentionAt(i: Int): IntRange? = raw[i].takeIf { it >= 0 }?.let { r -> mentions.firstOrNull { r in it } }

            private fun find(delim: String, from: Int, end: Int): Int {
                var k = from
                while (k <= end - delim.length) {
                    // An escaped character is skipped, and a delimiter inside a mention is not
                    // accepted as a closer.
                    if (s[k] == '\\') { k += 2; continue }
                    if (s.startsWith(delim, k) && mentionAt(k) == null) return k
                    k++
                }
                return -1
            }

            fun run(from: Int, end: Int, out: StringBuilder, spans: MutableList<MdSpan>) {
                var i = from
                while (i < end) {
                    val c = s[i]
                    val mention = mentionAt(i)
                    if (mention != null) {
                        val st = out.length
                        // Copies the whole mention literally, so markup characters in a name are
                        // never interpreted.
                        while (i < end && mentionAt(i) == mention) out.append(s[i++])
                        spans.add(MdSpan(st, out.length, MdStyle.MENTION, ""))
                        continue
                    }
                    if (c == '\\' && i + 1 < end && s[i + 1] in PUNCT) { out.append(s[i + 1]); i += 2; continue }
                    if (c == '`') {
                        // The nearest backtick before end closes the code; an empty pair is not
                        // code, and code content is not parsed further.
                        val close = s.indexOf('`', i + 1).takeIf { it in 0 until end }
                        if (close != null && close > i + 1) {
                            val st = out.length
                            out.append(s, i + 1, close)
                            spans.add(MdSpan(st, out.length, MdStyle.CODE, ""))
                            i = close + 1
                            continue
                        }
                    }
                    // Double delimiters are tested first, so "**" is bold rather than two italics.
                    val pair = when {
                        s.startsWith("**", i) -> "**" to MdStyle.BOLD
                        s.startsWith("__", i) -> "__" to MdStyle.BOLD
                        s.startsWith("~~", i) -> "~~" to MdStyle.STRIKE
                        c == '*' || c == '_' -> c.toString() to MdStyle.ITALIC
                        else -> null
                    }
                    // The opener must be followed by a non-space character. '_' only opens when
                    // not preceded by a letter or digit, so snake_case_name stays literal.
                    if (pair != null && i + pair.first.length < end && !s[i + pair.first.length].isWhitespace() &&
                        (pair.first[0] != '_' || i == 0 || !s[i - 1].isLetterOrDigit())
                    ) {
                        // The search starts one character past the opener, so styled text is never
                        // empty.
                        val close = find(pair.first, i + pair.first.length + 1, end)
                        // The closer must follow a non-space character, and a '_' closer must not
                        // be followed by a letter or digit. Without a valid closer the character
                        // falls through and is written literally.
                        if (close > 0 && !s[close - 1].isWhitespace() &&
                            (pair.first[0] != '_' || close + pair.first.length >= s.length || !s[close + pair.first.length].isLetterOrDigit())
                        ) {
                            val st = out.length
                            run(i + pair.first.length, close, out, spans)
                            spans.add(MdSpan(st, out.length, pair.second, ""))
                            i = close + pair.first.length
                            continue
                        }
                    }
                    if (c == '[') {
                        // "](" is searched outside escapes and mentions; the URL runs to the first
                        // ')' after it and is trimmed.
                        val mid = find("](", i + 1, end)
                        val close = if (mid > 0) s.indexOf(')', mid + 2).takeIf { it in 0 until end } else null
                        if (mid > 0 && close != null) {
                            val st = out.length
                            run(i + 1, mid, out, spans)
                            spans.add(MdSpan(st, out.length, MdStyle.LINK, s.substring(mid + 2, close).trim()))
                            i = close + 1
                            continue
                        }
                    }
                    // The scheme match ignores case, and the link must not be preceded by a letter
                    // or digit.
                    if ((c == 'h' || c == 'H') && (s.startsWith("http://", i, true) || s.startsWith("https://", i, true)) &&
                        (i == from || !s[i - 1].isLetterOrDigit())
                    ) {
                        var k = i
                        // The link stops at whitespace, at a mention, or at any character from
                        // U+3000 up, so CJK text right after a URL is not swallowed.
                        while (k < end && !s[k].isWhitespace() && s[k].code < 0x3000 && mentionAt(k) == null) k++
                        while (k > i && s[k - 1] in ".,;:!?)") k--
                        val st = out.length
                        out.append(s, i, k)
                        spans.add(MdSpan(st, out.length, MdStyle.LINK, s.substring(i, k)))
                        i = k
                        continue
                    }
                    out.append(c)
                    i++
                }
            }
        }
    }
}
