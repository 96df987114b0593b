/*
 * Wraps a buffered source so each call returns its next UTF-8 line, or null once the source is
 * exhausted.
 */
package im.data.network

import okio.BufferedSource

class SourceLineReader(
    private val source: BufferedSource,
) {
    suspend operator fun invoke(): String? = source.readUtf8Line()
}
