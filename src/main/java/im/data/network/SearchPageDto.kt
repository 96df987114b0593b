package im.data.network

import kotlinx.serialization.Serializable

/** A page of message-search hits. */
@Serializable
data class SearchPageDto(
    val items: List<SearchHitDto> = emptyList(),
    val nextBeforeSeq: Long = 0L,
)
