/*
 * No-argument callbacks that each write one fixed cleared value into one SavedStateHandle key,
 * replacing whatever was stored there.
 */
package im.app

import androidx.lifecycle.SavedStateHandle

class SavedStateSetter(
    private val handle: SavedStateHandle,
) : () -> Unit {
    override fun invoke() {
        handle["calendar_place"] = null
    }
}

class SavedStateSetter2(
    private val handle: SavedStateHandle,
) : () -> Unit {
    override fun invoke() {
        handle["assistant_open"] = -1L
    }
}
