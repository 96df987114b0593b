/*
 * Holds one drive file-tree node as a serializable value; all fields besides nodeId, spaceId, kind
 * and name default to zero or empty, so sparse payloads still decode.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * A file-tree node; `kind == 1` marks a folder.
 */
@Serializable
data class DriveNode(
    val nodeId: Long,
    val spaceId: Long,
    val parentId: Long = 0,
    val kind: Int,
    val name: String,
    val size: Long = 0,
    val mime: String = "",
    val versionId: Long = 0,
    val createdBy: Long = 0,
    val updatedBy: Long = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val role: Int = 0,
    val grantedBy: Long = 0,
    val trashedBy: Long = 0,
    val trashedAt: Long = 0,
    val originalPath: String = "",
) {
    /**
     * Has no backing field, so it is never serialized; any kind other than 1, including 0, reads
     * as a non-folder.
     */
    val isFolder: Boolean get() = kind == 1

    /** Terse constructor for a folder node with the given role. */
    constructor(role: Int, nodeId: Long, spaceId: Long, name: String) : this(
        nodeId = nodeId,
        spaceId = spaceId,
        kind = 1,
        name = name,
        role = role,
    )
}
