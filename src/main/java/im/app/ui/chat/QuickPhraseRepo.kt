/*
 * Keeps the quick-phrase list in memory as a StateFlow and mirrors it to the kv store as one JSON
 * string. load and update both launch on the given scope under one mutex, so the two cannot
 * interleave. Whichever runs first reads the store, and later calls reuse the list in memory. Both
 * return at once, and callers watch items for the result.
 */
package im.app.ui.chat

import im.core.presentation.QuickPhrases
import im.core.protocol.ProtocolJson
import im.data.room.RoomImDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The local quick-phrase list, stored as one JSON string in [db]'s `kv` store under
 * `"quick_phrases"`.
 */
class QuickPhraseRepo(
    private val db: RoomImDatabase,
    private val scope: CoroutineScope,
) {
    private val _items = MutableStateFlow<List<String>?>(null)

    /** The current list, or null until it has been loaded from the kv store. */
    val items: StateFlow<List<String>?> = _items.asStateFlow()

    private val lock = Mutex() // serializes load/update

    /**
     * Applies [change] to the current list (loading it first if needed) and persists the result.
     * Nothing is written when the list is unchanged and already loaded.
     */
    fun update(change: (List<String>) -> List<String>) {
        scope.launch {
            lock.withLock {
                val current = _items.value ?: QuickPhrases.decode(db.kv.get("quick_phrases"))
                val next = change(current)
                // The skip applies only when the list was already loaded; a list just read from
                // the store is written back even if unchanged.
                if (next == current && _items.value != null) return@launch
                db.kv.put("quick_phrases", ProtocolJson.encodeToString(QuickPhrases.serializer, next))
                // Set only after the put, so a write that throws leaves items as it was.
                _items.value = next
            }
        }
    }

    fun load() {
        scope.launch {
            lock.withLock {
                if (_items.value == null)
                    _items.value = QuickPhrases.decode(db.kv.get("quick_phrases"))
            }
        }
    }
}
