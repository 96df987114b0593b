package im.core.presentation

/** 一张证件照片：来源、序号与状态。 */
data class CertPhoto(
    val source: Any?,
    val serial: Int,
    val status: CertPhotoStatus,
)
