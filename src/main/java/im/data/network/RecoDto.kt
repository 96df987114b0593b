package im.data.network

import kotlinx.serialization.Serializable

// Thiếu field `reco` → mặc định true.
@Serializable
data class RecoDto(
    val reco: Boolean = true
)
