/*
 * Packs lines into pages of at most 4096 characters, joined by newlines; a longer line is
 * hard-split after the current page is flushed.
 */
package im.app.ui.media

/**
 * 把全文按**换行优先**切块（页），单块 ≤4096 字符；无换行的超长单行硬切。
 */
fun splitTextPages(text: String): List<String> {
    val max = 4096
    if (text.isEmpty()) return listOf("")
    val pages = ArrayList<String>()
    val cur = StringBuilder()
    for (line in text.split('\n')) {
        var rest = line
        while (rest.length > max) {               // 超长单行硬切
            if (cur.isNotEmpty()) { pages.add(cur.toString()); cur.setLength(0) }
            pages.add(rest.substring(0, max))
            rest = rest.substring(max)
        }
        // Adding 1 counts the joining newline; e.g. 4000 buffered characters plus a 96-character
        // line make 4097, so a new page starts.
        if (cur.isNotEmpty() && cur.length + 1 + rest.length > max) { pages.add(cur.toString()); cur.setLength(0) }
        if (cur.isNotEmpty()) cur.append('\n')
        cur.append(rest)
    }
    if (cur.isNotEmpty() || pages.isEmpty()) pages.add(cur.toString())
    return pages
}
