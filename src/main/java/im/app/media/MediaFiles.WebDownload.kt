package im.app.media

import java.io.File

/** A downloaded file together with the server's `Content-Disposition` and MIME type, if any. */
data class WebDownload(val file: File, val disposition: String?, val mime: String?)
