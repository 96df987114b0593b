/*
 * Keys a MediaThumb by id, marking videos, so id 42 gives "media-thumb:v42" for a video and
 * "media-thumb:42" otherwise.
 */
package im.app.media

import coil3.key.Keyer
import coil3.request.Options

internal class MediaThumbKeyer : Keyer<MediaThumb> {
    override fun key(data: MediaThumb, options: Options): String =
        (if (data.video) "media-thumb:v" else "media-thumb:") + data.id
}
