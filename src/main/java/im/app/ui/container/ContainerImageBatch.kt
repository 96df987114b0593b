/*
 * Applies a preparation step to a batch and turns expected media, permission and missing-file
 * failures into a null result for the whole batch.
 */
package im.app.ui.container

import im.app.media.MediaException
import java.io.FileNotFoundException

object ContainerImageBatch {

    /**
     * Maps [items] through the suspending [prepare], returning `null` when preparation fails with
     * a [MediaException], [SecurityException] or [FileNotFoundException]. Cancellation and any
     * other failure propagate.
     */
    suspend fun <T, R> prepareAll(items: List<T>, prepare: suspend (T) -> R): List<R>? = try {
        // The first failure stops the remaining items and discards the partial results.
        items.map { prepare(it) }
    } catch (error: kotlinx.coroutines.CancellationException) {
        // CancellationException is an Exception, so it must be rethrown before the general catch.
        throw error
    } catch (error: Exception) {
        when (error) {
            is MediaException,
            is SecurityException,
            is FileNotFoundException,
            -> null
            else -> throw error
        }
    }
}
