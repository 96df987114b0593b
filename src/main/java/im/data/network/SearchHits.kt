package im.data.network

import kotlinx.serialization.Serializable

/**
 * A message-search result.
 */
@Serializable
data class SearchHits(val items: List<SearchHitDto> = emptyList())
