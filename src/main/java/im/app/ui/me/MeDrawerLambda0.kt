/*
 * Writes to one shared state value when invoked, so many no-argument callbacks can share one
 * class. The classId fixed at construction picks what is written: false, true, null, a flip of the
 * current value, or a new MediaPickRequest. Any id above 28 sets true.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState

import im.app.ui.media.MediaPickRequest

// Shared holder for the drawer's small state callbacks; classId picks which one runs.
class MeDrawerLambda0(
    val state: MutableState<Any?>,
    val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
        0 -> state.value = false
        1 -> state.value = false
        2 -> state.value = null
        3 -> state.value = false
        4 -> state.value = true
        // Cases 5, 10 and 11 read the value before writing it, so the state must already hold a
        // Boolean. A null or any other value makes the cast throw.
        5 -> state.value = !(state.value as Boolean)
        6 -> state.value = true
        7 -> state.value = null
        8 -> state.value = true
        9 -> state.value = false
        10 -> state.value = !(state.value as Boolean)
        11 -> state.value = !(state.value as Boolean)
        12 -> state.value = null
        13 -> state.value = null
        14 -> state.value = false
        15 -> state.value = true
        16 -> state.value = null
        17 -> state.value = null
        18 -> state.value = null
        19 -> state.value = null
        20 -> state.value = null
        21 -> state.value = true
        22 -> state.value = false
        23 -> state.value = false
        24 -> state.value = null
        // Cases 25 and 28 store a new MediaPickRequest on every call. Case 28 leaves the album out,
        // so only the camera is offered.
        25 -> state.value = MediaPickRequest(1, camera = true, confirm = "\u4f7f\u7528\u7167\u7247")
        26 -> state.value = false
        27 -> state.value = false
        28 -> state.value = MediaPickRequest(1, album = false, confirm = "\u4f7f\u7528\u7167\u7247")
        else -> state.value = true
        }
    }
}
