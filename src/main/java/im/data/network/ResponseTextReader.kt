/*
 * Reads the whole response body as a string, and returns empty text when there is no body.
 */
package im.data.network

import okhttp3.Response

class ResponseTextReader(
    private val resp: Response,
) {
    suspend operator fun invoke(): String = resp.body?.string().orEmpty()
}
