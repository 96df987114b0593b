/*
 * Reads a marker file as UTF-8 and trims surrounding whitespace, so "abc\n" yields "abc".
 */
package im.app.media

import java.io.File

import kotlin.text.Charsets

internal suspend fun readMarker(marker: File): String =
    marker.readText(Charsets.UTF_8).trim()
