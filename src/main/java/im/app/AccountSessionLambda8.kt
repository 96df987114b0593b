/*
 * Warms the shared Coil image loader with a list of URL strings for an ImApplication. Both classId
 * branches run the same preload.
 */
package im.app

import coil3.SingletonImageLoader
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.size.Size

/** Image-URL callbacks of [ImApplication], selected by [classId]. */
class AccountSessionLambda8(val application: ImApplication, val classId: Int) : kotlin.Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> preload((p1 as List<*>))
        else -> preload((p1 as List<*>))
    }

    /** Enqueues 96x96 loads of [urls] without using the memory cache. */
    private fun preload(urls: List<*>) {
        val context = application.applicationContext
        // An empty list returns without fetching the loader. Every element must be a String, or
        // the cast throws partway through the loop.
        if (urls.isNotEmpty()) {
            val loader = SingletonImageLoader.get(context)
            for (url in urls) {
                val request = ImageRequest.Builder(context)
                    .data(url as String)
                    .memoryCachePolicy(CachePolicy.DISABLED)
                    .size(Size(96, 96))
                    .build()
                loader.enqueue(request)
            }
        }
    }
}
