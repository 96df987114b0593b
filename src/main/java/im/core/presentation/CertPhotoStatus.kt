/*
 * Tracks one photo slot: uploading, ready with an object key, or failed.
 */
package im.core.presentation

/** 单个证照槽位的上传状态。 */
sealed interface CertPhotoStatus {
    data object Uploading : CertPhotoStatus
    data class Ready(val objectKey: String) : CertPhotoStatus
    data class Failed(val message: String) : CertPhotoStatus
}
