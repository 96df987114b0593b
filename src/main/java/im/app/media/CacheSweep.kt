/*
 * Sweeps the app's cache roots: every entry directly under a root, except the names in patterns
 * (caches cleared by their own owners), is deleted file by file unless keep says the file must
 * stay; directories left empty go too. pathOf and sizeOf give the canonical path and the bytes a
 * sweep would free.
 */
package im.app.media

import java.io.File

class CacheSweep(
    val roots: List<File>,
    val patterns: Set<String>,
    val keep: (File) -> Boolean,
) {
    /** The entries directly under the roots that this sweep owns. */
    fun entries(): List<File> = roots.flatMap { root -> root.listFiles().orEmpty().filter { it.name !in patterns } }

    fun clear() {
        entries().forEach(::sweep)
    }

    private fun sweep(f: File) {
        if (f.isDirectory) {
            f.listFiles().orEmpty().forEach(::sweep)
            if (f.list()?.isEmpty() == true) f.delete()
        } else if (!keep(f)) {
            f.delete()
        }
    }

    companion object {
        fun pathOf(f: File): String = runCatching { f.canonicalPath }.getOrElse { f.absolutePath }

        /** Bytes under [f] that [keep] does not hold back. */
        fun sizeOf(f: File, keep: (File) -> Boolean): Long =
            if (f.isDirectory) f.listFiles().orEmpty().sumOf { sizeOf(it, keep) } else if (f.isFile && !keep(f)) f.length() else 0L
    }
}
