/*
 * Result pairs a text with a list of hits, each an index range into the text.
 */
package im.core.presentation

class SearchSnippet {
    data class Result(val text: String, val hits: List<IntRange>)
}
