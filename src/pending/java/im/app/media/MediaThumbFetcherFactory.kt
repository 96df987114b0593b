/*
 * Every MediaThumb request gets a BitmapFetcher built from the stored context and the thumb
 * itself; options and the loader are ignored.
 */
package im.app.media

import android.content.Context

import coil3.ImageLoader
import coil3.fetch.BitmapFetcher
import coil3.fetch.Fetcher
import coil3.request.Options

internal class MediaThumbFetcherFactory(private val context: Context) : Fetcher.Factory<MediaThumb> {
    override fun create(data: MediaThumb, options: Options, imageLoader: ImageLoader): Fetcher =
        BitmapFetcher(context, data)
}
