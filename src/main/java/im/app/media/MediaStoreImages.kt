package im.app.media

/**
 * 读取系统媒体库（MediaStore）中的图片和视频。
 */
internal object MediaStoreImages
