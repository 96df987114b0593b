/*
 * Gives a url string its own type, the one OriginalImageFetcher handles.
 */
package im.app.media

internal data class OriginalImageUrl(val url: String)
