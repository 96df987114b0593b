package im.core.protocol

import kotlinx.serialization.Serializable

/** A node together with its [path]. */
@Serializable
data class DriveNodeDetail(
    val node: DriveNode,
    val path: List<DriveNode> = emptyList(),
)
