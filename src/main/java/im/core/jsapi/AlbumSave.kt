/*
 * Lists every source an album-save request can resolve to: a plain, signed or attachment URL,
 * inline base64 data, or a rejection code. Because it is sealed, a when over Source must cover all
 * five.
 */
package im.core.jsapi

object AlbumSave {
    /** One album-save request's media source. */
    sealed interface Source {
        /** URL used verbatim. */
        data class Link(val url: String) : Source
        /** URL that needs signing. */
        data class Signed(val url: String) : Source
        /** Inline data: its mime type and base64 payload. */
        data class Data(val mime: String, val base64: String) : Source
        /** A message attachment's URL. */
        data class Attachment(val url: String) : Source
        /** Rejection with an error code. */
        data class Rejected(val code: Int) : Source
    }
}
