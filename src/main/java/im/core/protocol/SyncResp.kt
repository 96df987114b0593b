/*
 * Serializable reply that carries convVersion; gaps and changedConvs default to empty lists when
 * the input omits them.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SyncResp(
    val convVersion: Long,
    val gaps: List<SyncGap> = emptyList(),
    val changedConvs: List<ServerConversation> = emptyList()
)
