/*
 * Result pairs a text with a list of hits, each a pair of Ints.
 */
package im.core.presentation

class SearchSnippet {
    data class Result(val text: String, val hits: List<Pair<Int, Int>>)
}
