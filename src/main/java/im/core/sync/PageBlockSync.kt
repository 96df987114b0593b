/*
 * Keeps a cached page-blocks manifest and a set of dismissed block keys in step with the server,
 * both held in memory and in the kv store. One coroutine, launched at construction, first loads
 * both values from storage and then serves the trigger channel, running at most one pull per burst
 * of triggers. Pull and dismiss both rewrite the dismissed set while holding dismissLock.
 */
package im.core.sync

import im.core.model.ImLog
import im.core.protocol.ProtocolJson
import im.data.network.AppApi
import im.data.room.RoomImDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Client mirror of the server's page blocks manifest. A pull sends the cached
 * manifest's `version`; an `{unchanged:true}` reply keeps the cache as it is.
 * Otherwise the raw manifest and the pruned dismissed set are stored in ONE
 * transaction. A failed pull leaves the cached manifest in place.
 *
 * [raw] is seeded from the `kv` store on start, before the first pull resolves.
 */
internal class PageBlockSync(
    internal val db: RoomImDatabase,
    private val api: AppApi,
    scope: CoroutineScope,
    private val now: () -> Long,
) {
    /**
     * CONFLATED keeps at most one pending element, so many trigger() calls made before the loop
     * wakes lead to a single pull.
     */
    private val trigger = Channel<Unit>(Channel.CONFLATED)

    private val _raw = MutableStateFlow<String?>(null)
    val raw: StateFlow<String?> = _raw.asStateFlow()

    // Block keys dismissed locally. Persisted in its own `kv` row and read on startup.
    // Pruning happens at write time under [dismissLock].
    internal val _dismissed = MutableStateFlow<Set<String>>(emptySet())
    val dismissed: StateFlow<Set<String>> = _dismissed.asStateFlow()

    private val dismissLock = Mutex()

    // Time of the last successful pull; 0 until one succeeds.
    @Volatile
    var lastSuccessAt: Long = 0L

    /** Requests a pull; coalesced by the CONFLATED channel. */
    fun trigger() {
        trigger.trySend(Unit)
    }

    init {
        scope.launch {
            // Seeds only while _raw is still null.
            kvOrNull("page_blocks")?.let { _raw.compareAndSet(null, it) }
            // The stored value must be a JSON array. Non-primitive entries are skipped, and a
            // malformed or non-array value leaves the set empty because runCatching catches the
            // failed cast.
            kvOrNull("page_blocks_dismissed")?.let { stored ->
                _dismissed.value =
                    runCatching {
                        (ProtocolJson.parseToJsonElement(stored) as JsonArray)
                            .mapNotNullTo(LinkedHashSet()) { (it as? JsonPrimitive)?.content }
                    }.getOrDefault(emptySet())
            }
            // Runs for the scope's lifetime. A failed pull is logged and the loop waits for the
            // next trigger, so one failure does not stop later syncs.
            for (unused in trigger) {
                // debounce: wait, then drop a trigger that arrived meanwhile
                delay(1000L)
                // With triggers at 0 s and 0.5 s, the first wakes the loop, the second is drained
                // here, and one pull runs at about 1 s.
                trigger.tryReceive()
                try {
                    pull()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ImLog.sink.log('W', "PageBlockSync", "page blocks sync failed", e)
                }
            }
        }
    }

    private suspend fun kvOrNull(key: String): String? =
        try {
            db.kv.get(key)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed read counts as a missing value, so startup goes on with empty state.
            ImLog.sink.log('W', "PageBlockSync", "read $key failed", e)
            null
        }

    private suspend fun pull() {
        // Sends the version only when the cached manifest has a non-empty string version. For
        // example, "v3" sends version=v3, while a numeric version or no cache sends an empty
        // query.
        val body =
            _raw.value
                ?.let { (Carries.parse(it)["version"] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                ?.takeIf { it.isNotEmpty() }
                ?.let { mapOf("version" to it) }
                ?: emptyMap()
        val json = api.http.get("/page-blocks", JsonObject.serializer(), body)
        // Counts as a success but leaves the cache and the dismissed set untouched.
        if ((json["unchanged"] as? JsonPrimitive)?.booleanOrNull == true) {
            lastSuccessAt = now()
            return
        }
        val rawJson = json.toString()
        // Holding the lock from prune through the flow updates stops a concurrent dismiss from
        // being overwritten. The flows change only after the transaction returns, so a failed
        // write leaves memory unchanged.
        dismissLock.withLock {
            val pruned = Carries.prune(_dismissed.value, Carries.blockIds(json))
            db.transaction {
                db.kv.put("page_blocks", rawJson)
                db.kv.put("page_blocks_dismissed", Carries.encodeDismissed(pruned))
            }
            _raw.value = rawJson
            _dismissed.value = pruned
        }
        lastSuccessAt = now()
    }

    /**
     * Dismisses a block locally: records `pageId:blockId`, prunes the set against
     * the current manifest and persists it via the kv write.
     */
    suspend fun dismiss(
        pageId: Long,
        blockId: Long,
    ) {
        dismissLock.withLock {
            val keep = _raw.value?.let { Carries.blockIds(Carries.parse(it)) }
            val next = Carries.prune(_dismissed.value + "$pageId:$blockId", keep)
            // The set is published before the kv write, so a dismissal stays visible in memory
            // even if put throws.
            _dismissed.value = next
            db.kv.put("page_blocks_dismissed", Carries.encodeDismissed(next))
        }
    }
}
