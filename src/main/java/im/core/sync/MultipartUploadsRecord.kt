/*
 * Holds the state of one multipart upload: the object key, the upload id, the part layout and the
 * ETag collected per part number, plus a timestamp.
 */
package im.core.sync

/**
 * 一次分片上传的记录。
 */
public data class MultipartUploadRecord(
    val path: String,
    val size: Long,
    val objectKey: String,
    val uploadId: String,
    val partSize: Long,
    val partCount: Int,
    val fileUrl: String,
    val etags: Map<Int, String>,
    val at: Long,
) {
    /**
     * Prints every field under the short name Record.
     */
    override fun toString(): String =
        "Record(path=$path, size=$size, objectKey=$objectKey, uploadId=$uploadId, partSize=$partSize, " +
            "partCount=$partCount, fileUrl=$fileUrl, etags=$etags, at=$at)"
}
