package im.core.sync

import java.io.File
import java.security.MessageDigest

/** Hashes of local files, and the seq-range arithmetic of the migration merge. */
object FileHash {
    /** Lower-case hex SHA-256 of the bytes of [file]. */
    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** [ranges] sorted by start, with overlapping and touching ranges joined and empty ones dropped. */
    fun normalize(ranges: List<LongRange>): ArrayList<LongRange> {
        val out = ArrayList<LongRange>()
        for (r in ranges.filter { !it.isEmpty() }.sortedBy { it.first }) {
            val last = out.lastOrNull()
            if (last != null && r.first <= last.last + 1) {
                out[out.size - 1] = last.first..maxOf(last.last, r.last)
            } else {
                out.add(r)
            }
        }
        return out
    }

    /** The seqs of [ranges] that lie in none of [minus], as normalized ranges. */
    fun subtract(ranges: List<LongRange>, minus: List<LongRange>): List<LongRange> {
        var rest = normalize(ranges)
        for (m in normalize(minus)) {
            val next = ArrayList<LongRange>()
            for (r in rest) {
                if (m.last < r.first || m.first > r.last) {
                    next.add(r)
                    continue
                }
                if (r.first < m.first) next.add(r.first until m.first)
                if (r.last > m.last) next.add((m.last + 1)..r.last)
            }
            rest = next
        }
        return rest
    }

    /** The seqs that lie both in [a] and in [b], as normalized ranges. */
    fun intersect(a: List<LongRange>, b: List<LongRange>): List<LongRange> {
        val out = ArrayList<LongRange>()
        for (x in normalize(a)) for (y in normalize(b)) {
            val from = maxOf(x.first, y.first)
            val to = minOf(x.last, y.last)
            if (from <= to) out.add(from..to)
        }
        return normalize(out)
    }
}
