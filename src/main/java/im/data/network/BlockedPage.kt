package im.data.network

import kotlinx.serialization.Serializable

/** One page of blocked users. */
@Serializable
data class BlockedPage(val items: List<BlockedDto> = emptyList())
