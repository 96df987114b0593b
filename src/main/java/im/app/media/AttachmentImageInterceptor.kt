/*
 * Intercepts attachment image requests so that they are cached under the attachment identifier but
 * fetched through a signed URL. The request is rebuilt with the identifier as its memory and disk
 * cache key. A cached identifier is served without signing. Otherwise the signer's URL is loaded,
 * with one re-sign after a 403. Any gap in signing falls back to loading the identifier itself.
 */
package im.app.media

import coil3.SingletonImageLoader
import coil3.intercept.Interceptor
import coil3.memory.MemoryCache
import coil3.network.HttpException
import coil3.request.ErrorResult
import coil3.request.ImageResult
import im.core.model.ImLog
import im.core.sync.FileSigner
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Coil interceptor that turns an [AttachmentImage] carrying an attachment identifier into a
 * signed URL, while caching the image under the identifier. [signer] is read on every request; when
 * it yields null the identifier is loaded directly.
 */
class AttachmentImageInterceptor(private val signer: () -> FileSigner?) : Interceptor {

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val attachment = chain.request.data as? AttachmentImage ?: return chain.proceed()
        val skey = attachment.url
        val builder = chain.request.newBuilder()
        builder.memoryCacheKey(skey)
        builder.diskCacheKey(skey)
        builder.data(if (attachment.original) OriginalImageUrl(skey) else skey)
        // base keeps the identifier as its data. It is the fallback whenever no signed URL is
        // available, and on a cache hit its keys let Coil read the stored image.
        val base = chain.withRequest(builder.build())
        if (skey.isEmpty()) {
            // An empty identifier is loaded as a plain string even for original images, which
            // skips both the cache lookup and signing.
            builder.data(skey)
            return chain.withRequest(builder.build()).proceed()
        }
        // Memory cache first, then the disk cache (the video cache for original images)
        val loader = SingletonImageLoader.get(chain.request.context)
        val skeyCached = loader.memoryCache?.get(MemoryCache.Key(skey)) != null ||
            withContext(Dispatchers.IO) {
                val disk = if (attachment.original) VideoCache.get(chain.request.context)
                else loader.diskCache
                disk?.openSnapshot(skey)?.use { true } ?: false
            }
        if (skeyCached) {
            // An error on the cached path does not end the load; it falls through to signing
            // instead of being returned.
            val result = base.proceed()
            if (result !is ErrorResult) return result // cache hit, no signing needed
        }
        val s = signer() ?: return base.proceed()
        // Pass 0 moves on to pass 1 only after a 403. Pass 1 returns whatever it gets, including a
        // second 403.
        repeat(2) { attempt ->
            val url = try {
                s.sign(skey)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                ImLog.sink.log('W', "AttachmentImage", "sign failed, loading the identifier directly: ${e.message}", null)
                // A thrown signing error and a null URL both reach the run block below, which
                // returns the unsigned base load.
                null
            } ?: run {
                ImLog.sink.log('W', "AttachmentImage", "no signed url (denied or failed), loading the identifier directly", null)
                return base.proceed()
            }
            builder.data(if (attachment.original) OriginalImageUrl(url) else url)
            val result = chain.withRequest(builder.build()).proceed()
            if (result is ErrorResult) {
                val ex = result.throwable
                if (ex is HttpException && ex.response.code == 403 && attempt == 0) {
                    s.invalidate(skey)
                    return@repeat // 403 on the first attempt: drop the signature and sign again
                }
            }
            return result
        }
        return ErrorResult(null, chain.request, IOException("signed url rejected"))
    }
}
