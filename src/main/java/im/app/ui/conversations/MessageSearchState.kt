/*
 * Holds observable local and server search results with done and error flags, and derives a
 * newest-first list of at most 50 hits.
 */
package im.app.ui.conversations

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import im.core.presentation.LocalSearch

internal class MessageSearchState {
    /**
     * neverEqualPolicy makes each assignment notify readers even when the value is unchanged.
     */
    var local by mutableStateOf<List<LocalSearch.Hit>?>(null, neverEqualPolicy())
    var server by mutableStateOf<List<LocalSearch.Hit>?>(null, neverEqualPolicy())
    var serverDone by mutableStateOf(false, neverEqualPolicy())
    var failed by mutableStateOf<String?>(null, neverEqualPolicy())

    // Local and server hits merged per conversation: the later message wins and the larger count is kept.
    val hits: List<LocalSearch.Hit>
        get() {
            val local = this.local.orEmpty()
            val server = this.server
            val byCid = local.associateBy { it.cid }.toMutableMap()
            server?.forEach { hit ->
                byCid[hit.cid] = byCid[hit.cid]?.let { existing ->
                    val newest = if (hit.seq > existing.seq) hit else existing
                    // Example: a local hit with seq 5 and count 2 plus a server hit with seq 7 and
                    // count 1 give the server hit's text, seq and ts with count 2.
                    LocalSearch.Hit(text = newest.text, count = maxOf(existing.count, hit.count), cid = newest.cid, seq = newest.seq, ts = newest.ts)
                } ?: hit
            }
            // Ties on ts fall back to higher seq first.
            return byCid.values
                .sortedWith(compareByDescending<LocalSearch.Hit> { it.ts }.thenByDescending { it.seq })
                .take(50)
        }
}
