/*
 * Builds a NetworkFetcher for each OriginalImageUrl from its url and the factory's shared parts.
 * The client, the VideoCache disk cache and the cache strategy are passed as Lazy values, so the
 * client supplier and VideoCache.get run at most once and every fetcher reuses the results.
 */
package im.app.media

import coil3.ImageLoader
import coil3.fetch.Fetcher
import coil3.network.CacheStrategy
import coil3.network.ConnectivityChecker
import coil3.network.NetworkClient
import coil3.network.NetworkFetcher
import coil3.request.Options

import im.app.ImApplication

/** Loads [OriginalImageUrl]s over the network through the given client and the app's disk cache. */
internal class OriginalImageFetcher(
    private val context: ImApplication,
    base: () -> NetworkClient,
) : Fetcher.Factory<OriginalImageUrl> {

    private val client = lazy(base)
    private val cache = lazy { VideoCache.get(context) }
    private val strategy = lazy { CacheStrategy.DEFAULT }
    /**
     * The checker is passed as a plain value, so it is created on the first create call.
     */
    private val connectivity by lazy { ConnectivityChecker(coil3.PlatformContext.INSTANCE) }

    override fun create(data: OriginalImageUrl, options: Options, imageLoader: ImageLoader): Fetcher =
        NetworkFetcher(
            data.url, options, client,
            cache, strategy, connectivity,
        )
}
