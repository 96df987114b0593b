/*
 * Reads up to 2 MiB of a text file, drops a UTF-8 BOM and, when truncated, trims a cut-off
 * trailing character. Decoding tries strict UTF-8, then strict GBK, then lenient GBK; the second
 * value of the pair says whether the file exceeded the cap.
 */
package im.app.ui.media

import im.core.presentation.FilePreviews

import java.io.File
import java.nio.charset.Charset

/**
 * 读取文本文件的前 2 MiB：一次性读入、跳过 UTF-8 BOM。超出上限时裁到 **UTF-8 码点边界**，
 * 避免多字节字符被硬切成乱码（吞掉尾部半个码点）；UTF-8 严格解码失败时回退 GBK
 * （截断时同样不切断双字节字符），GBK 严格解码也失败则宽松解码。返回 (内容, 是否被截断)。
 */
fun readTextPage(file: File): Pair<String, Boolean> {
    val size = file.length()
    val cap = size.coerceIn(0L, 2097152L).toInt()
    val read = file.inputStream().use { s ->
        val buf = ByteArray(cap)
        var off = 0
        while (off < cap) {
            val n = s.read(buf, off, cap - off)
            if (n < 0) break
            off += n
        }
        buf
    }
    val truncated = size > 2097152L
    val b = read.let { if (it.size >= 3 && it[0] == 0xEF.toByte() && it[1] == 0xBB.toByte() && it[2] == 0xBF.toByte()) it.copyOfRange(3, it.size) else it }
    val bytes = if (truncated) {
        // 从尾部最多跳过 4 个续字节找到最后一个首字节；该码点不完整则从它之前截断
        var end = b.size
        var i = end - 1
        var cont = 0
        var need = 3
        while (i >= 0 && cont < 4) {
            val c = b[i].toInt()
            if ((c and 0xC0) == 0x80) { i--; cont++; continue }
            if ((c and 0xFF) < 0x80) {
                need = 1
            } else if ((c and 0xE0) == 0xC0) {
                need = 2
            } else if ((c and 0xF0) != 0xE0) {
                if ((c and 0xF8) != 0xF0) break
                need = 4
            }
            // end - i counts the lead byte plus the continuations after it; e.g. a 3-byte lead
            // followed by one continuation gives 2 < 3, so the cut lands before the lead.
            if (end - i < need) end = i
            break
        }
        b.copyOf(end)
    } else b
    val text = FilePreviews.strict(Charsets.UTF_8, bytes) ?: run {
        val gbk = Charset.forName("GBK")
        val g = if (truncated) {
            // 不切断末尾的 GBK 双字节字符
            var i = 0
            while (i < b.size) {
                if ((b[i].toInt() and 0xFF) < 0x81) { i++; continue }
                // A GBK lead byte (0x81 or above) that is the last byte has no partner, so the
                // scan stops before it.
                if (i + 1 >= b.size) break
                i += 2
            }
            b.copyOf(i)
        } else b
        // If strict GBK also fails, the String constructor decodes leniently, replacing bad bytes.
        FilePreviews.strict(gbk, g) ?: String(g, gbk)
    }
    return text to truncated
}
