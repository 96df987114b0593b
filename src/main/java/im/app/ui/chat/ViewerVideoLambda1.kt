/*
 * Dispatches one callback argument on classId, nearly always against the single captured
 * MutableState: most branches store the argument, cast or trimmed, and return Unit, while 19, 22,
 * 23, 24 and 27 return a value read from the state. Each branch casts both the argument and the
 * state to its own expected type, so the state paired with an instance must match its classId or
 * the first call throws ClassCastException.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.media3.common.util.Log

import kotlin.Unit

class ViewerVideoLambda1(
    private val state: MutableState<Any?>,
    private val classId: Int
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val u = Unit
        return when (classId) {
            0 -> {
                val s = p1 as androidx.compose.ui.unit.IntSize
                state.value = s
                u
            }
            1 -> {
                val s = p1 as coil3.compose.AsyncImagePainter.State
                state.value = s
                u
            }
            2 -> {
                val s = p1 as androidx.compose.ui.layout.LayoutCoordinates
                state.value = s
                u
            }
            3 -> {
                val tv = p1 as android.view.TextureView
                // With no player in state, the texture view is ignored and nothing is attached.
                val p = state.value as androidx.media3.exoplayer.ExoPlayer?
                // The texture view becomes the player's video output, which also reports its size.
                p?.setVideoTextureView(tv)
                u
            }
            4 -> {
                // Cases 4 and 5 only run the callback held in state; the tap Offset is not used.
                val o = p1 as androidx.compose.ui.geometry.Offset
                (state.value as () -> Unit).invoke()
                u
            }
            5 -> {
                val o = p1 as androidx.compose.ui.geometry.Offset
                (state.value as () -> Unit).invoke()
                u
            }
            6 -> {
                // Cases 6 to 9 store true for a Success and false for an Error; any other painter
                // state fails the cast.
                p1 as coil3.compose.AsyncImagePainter.State.Success
                state.value = true
                u
            }
            7 -> {
                p1 as coil3.compose.AsyncImagePainter.State.Error
                state.value = false
                u
            }
            8 -> {
                p1 as coil3.compose.AsyncImagePainter.State.Success
                state.value = true
                u
            }
            9 -> {
                p1 as coil3.compose.AsyncImagePainter.State.Error
                state.value = false
                u
            }
            10 -> {
                val u2 = p1 as androidx.compose.ui.focus.FocusState
                val focused = u2.hasFocus
                state.value = focused
                u
            }
            11 -> {
                val d = p1 as Long
                val cur = state.value as im.core.presentation.OrgSelection
                // Removes department d from the selection through copy and leaves users untouched;
                // case 16 does the same for user ids.
                state.value = cur.copy(depts = cur.depts.filter { it.deptId != d })
                u
            }
            12 -> {
                val v = p1 as String
                state.value = v
                u
            }
            13 -> {
                val v = p1 as String
                state.value = v
                u
            }
            14 -> {
                val t = p1 as Long
                state.value = t
                u
            }
            15 -> {
                val b = p1 as Boolean
                state.value = b
                u
            }
            16 -> {
                val id = p1 as Long
                val cur = state.value as im.core.presentation.OrgSelection
                state.value = cur.copy(users = cur.users.filter { it.userId != id })
                u
            }
            17 -> {
                val v = p1 as String
                state.value = v
                u
            }
            18 -> {
                val v = p1 as String
                state.value = v
                u
            }
            19 -> {
                val pi = p1 as im.app.ui.container.PickItem
                // Only a Person with a user yields an id, and other items look up null. The branch
                // returns the membership test: for example, userId 42 against [7, 42] gives true.
                val u2 = when (pi) {
                    is im.app.ui.container.PickItem.Person -> pi.user?.userId
                    else -> null
                }
                (state.value as List<Long>).contains(u2)
            }
            20 -> {
                // Caps text at 500 characters, so a 620-character paste keeps its first 500.
                state.value = (p1 as String).take(500)
                u
            }
            21 -> {
                val s = p1 as androidx.compose.ui.unit.IntSize
                state.value = s
                u
            }
            22 -> {
                val id = p1 as Long
                val users = state.value as Map<Long?, im.core.model.User>
                // True only for an id that maps to a user whose isBot is true; an unknown id gives
                // false.
                users[id]?.isBot == true
            }
            23 -> {
                val d = p1 as androidx.compose.ui.unit.Density
                val off = state.value as androidx.compose.ui.unit.IntOffset
                // Returns a fresh IntOffset with the stored x and y; Density is not read, and case
                // 24 is identical.
                androidx.compose.ui.unit.IntOffset(off.x, off.y)
            }
            24 -> {
                val d = p1 as androidx.compose.ui.unit.Density
                val off = state.value as androidx.compose.ui.unit.IntOffset
                androidx.compose.ui.unit.IntOffset(off.x, off.y)
            }
            25 -> {
                val row = p1 as im.app.ui.conversations.ConversationRow
                state.value = row
                u
            }
            26 -> {
                val v = p1 as String
                state.value = v
                u
            }
            27 -> {
                val id = p1 as Long
                val users = state.value as Map<Long?, im.core.model.User>
                // An id with no user entry yields an empty string.
                users[id]?.name ?: ""
            }
            28 -> {
                val b = p1 as Boolean
                state.value = b
                u
            }
            else -> {
                // Any classId not matched above stores the text cut to 50 characters.
                val v = p1 as String
                state.value = v.take(50)
                u
            }
        }
    }
}
