/*
 * Serializable record of one exportable drive file, carried in DriveExported items.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * When mime is absent from decoded input, its default applies.
 */
@Serializable
data class DriveExportItem(
    val nodeId: Long,
    val fileUrl: String,
    val name: String,
    val size: Long,
    val mime: String = "",
)
