package im.app.media

/**
 * Image request data handled by [AttachmentImageInterceptor]: [url] is an attachment identifier
 * that the interceptor exchanges for a signed URL before loading.
 *
 * @param url the attachment identifier; also the memory and disk cache key.
 * @param original load it wrapped in [OriginalImageUrl] instead of as a plain string.
 */
data class AttachmentImage(val url: String, val original: Boolean = false)
