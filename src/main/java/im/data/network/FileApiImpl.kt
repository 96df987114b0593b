/*
 * Builds a JSON body for each file endpoint and sends it through the one shared http client,
 * keeping no state between calls. Arguments map to snake_case keys. Calls that return a value
 * decode it with the matching protocol serializer. Both completion calls post to the same path and
 * differ only in whether upload_id and a parts list are sent.
 */
package im.data.network

import im.core.protocol.InstantUploadResp
import im.core.protocol.SignFilesResp
import im.core.protocol.UploadPartsResp
import im.core.protocol.UploadTokenResp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * File upload endpoints: upload-token, upload-parts, complete, instant and sign.
 */

class FileApiImpl(val http: ImHttp) {

    /** POST /files/upload-token; `app_id` is only sent when positive. */
    suspend fun uploadToken(
        kind: String, name: String, size: Long, mime: String, appId: Long = 0,
    ): UploadTokenResp = http.post("/files/upload-token", buildJsonObject {
        put("kind", kind); put("name", name); put("size", size); put("mime", mime)
        // With the default of 0, or any negative value, the key is left out entirely rather than
        // sent as zero.
        if (appId > 0) put("app_id", appId)
    }, UploadTokenResp.serializer(), true)

    /**
     * POST /files/upload-parts `{object_key, upload_id, part_numbers[]}`.
     */
    suspend fun uploadParts(
        objectKey: String, uploadId: String, partNumbers: List<Int>,
    ): UploadPartsResp = http.post("/files/upload-parts", buildJsonObject {
        put("object_key", objectKey)
        put("upload_id", uploadId)
        // List order is kept and each number becomes a JSON number; an empty list sends an empty
        // array.
        put("part_numbers", JsonArray(partNumbers.map { JsonPrimitive(it) }))
    }, UploadPartsResp.serializer(), true)

    /** POST /files/complete `{object_key}`. */
    suspend fun complete(objectKey: String) {
        http.postNoContent("/files/complete", buildJsonObject {
            put("object_key", objectKey)
        })
    }

    /**
     * POST /files/complete multipart `{object_key, upload_id, parts:[{part_number, etag}]}`.
     * Part numbers are 1-based in the order of [etags].
     */
    suspend fun completeMultipart(objectKey: String, uploadId: String, etags: List<String>) {
        http.postNoContent("/files/complete", buildJsonObject {
            put("object_key", objectKey)
            put("upload_id", uploadId)
            // Index plus one gives the part number, so etags ["a","b"] yield parts 1 and 2; the
            // list must already be in part order with no gaps.
            put("parts", JsonArray(etags.mapIndexed { idx, etag ->
                buildJsonObject {
                    put("part_number", idx + 1)
                    put("etag", etag)
                }
            }))
        })
    }

    /** POST /files/instant — upload lookup by sha256 hash. */
    suspend fun instantUpload(
        kind: String, name: String, size: Long, mime: String, sha256: String,
    ): InstantUploadResp = http.post("/files/instant", buildJsonObject {
        // The hash is sent exactly as given; nothing here computes it or checks it against the
        // file.
        put("kind", kind); put("name", name); put("size", size); put("mime", mime); put("sha256", sha256)
    }, InstantUploadResp.serializer(), true)

    /** POST /files/sign {urls[]}. */
    suspend fun sign(urls: List<String>): SignFilesResp = http.post("/files/sign", buildJsonObject {
        put("urls", JsonArray(urls.map { JsonPrimitive(it) }))
    }, SignFilesResp.serializer(), true)
}
