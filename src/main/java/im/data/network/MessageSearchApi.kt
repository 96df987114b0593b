/*
 * Wraps the message-search and per-month day endpoints of ImHttp, turning each call's arguments
 * into query parameters and decoding the typed response.
 */
package im.data.network

class MessageSearchApi(val http: ImHttp) {
    suspend fun days(cid: Long, month: String): MessageDaysDto =
        http.get(
            "/messages/days", MessageDaysDto.serializer(),
            mapOf("cid" to cid.toString(), "month" to month),
        )

    /**
     * Decodes the SearchHits wrapper and returns only its items list.
     */
    suspend fun search(q: String): List<SearchHitDto> =
        http.get("/messages/search", SearchHits.serializer(), mapOf("q" to q)).items

    /** Searches within conversation [cid]; [beforeSeq] > 0 pages back from that seq, and
     *  [filter] narrows by category and sender when set. */
    suspend fun searchIn(cid: Long, q: String, beforeSeq: Long, filter: SearchFilter): SearchPageDto =
        http.get(
            "/messages/search", SearchPageDto.serializer(),
            buildMap {
                // Values that are unset are left out of the map instead of being sent blank or
                // zero: an empty query, a non-positive beforeSeq, an empty category or a
                // non-positive senderId. cid and the fixed page size of 30 are always sent.
                if (q.isNotEmpty()) put("q", q)
                put("cid", cid.toString())
                put("limit", 30.toString())
                if (beforeSeq > 0) put("before_seq", beforeSeq.toString())
                if (filter.category.isNotEmpty()) put("category", filter.category)
                if (filter.senderId > 0) put("sender_id", filter.senderId.toString())
            },
        )
}
