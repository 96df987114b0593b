package im.app

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/** Per back-stack entry flag stored in the entry's saved state. */
class OneShotEntry(handle: SavedStateHandle) : ViewModel() {
    /** `true` when the flag was already set, i.e. this entry has been opened before; the flag is set afterwards. */
    val restored: Boolean = (handle.get<Any>("im.app.oneShotOpened") == true).also { handle["im.app.oneShotOpened"] = true }
}
