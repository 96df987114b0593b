package im.core.sync

import kotlinx.coroutines.Deferred

/**
 * Collects a nullable fetch. Cancellation still propagates because [Deferred.await]
 * throws its [kotlinx.coroutines.CancellationException].
 */
private suspend fun awaitFetch(fetch: Deferred<Any?>): Any? = fetch.await()
