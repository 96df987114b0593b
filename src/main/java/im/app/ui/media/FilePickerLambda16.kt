/*
 * A single-argument callback whose kind selects how the input updates two MutableState holders,
 * first and second. Most kinds store the input, sometimes trimmed, in first and clear second.
 * Others use one state's current value to decide the other, or read both without writing. Both
 * states are untyped, so each kind relies on the caller supplying states whose values match its
 * casts. Every kind returns Unit except kind 6, which returns a Boolean.
 */
package im.app.ui.media

import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import im.core.model.User
import im.core.presentation.AssistantTaskDraft
import im.core.presentation.CalendarTime
import im.core.presentation.CardUi
import im.core.protocol.AssistantMemory
import java.time.LocalTime

// Callback writing into two pieces of state; kind selects the behaviour.
class FilePickerLambda16(val first: MutableState<Any?>, val second: MutableState<Any?>, val kind: Int) : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? {
        when (kind) {
            0 -> {
                // A null Uri is ignored. A non-null Uri is wrapped and stored only while first is
                // false, after which first becomes true, so further picks are dropped while it
                // stays true.
                val fileUri: Uri? = input as Uri?
                if (fileUri != null) {
                    val uri: FilePickResult.System = FilePickResult.System(fileUri)
                    if (!(first.value as Boolean)) {
                        second.value = uri
                        first.value = true
                    }
                }
            }
            1 -> {
                val memory = input as AssistantMemory
                first.value = false
                second.value = memory
            }
            2 -> {
                val millis = input as Long
                first.value = false
                // The draft in second is replaced by a copy whose date comes from
                // CalendarTime.dateOf(millis). The other draft fields are carried over by copy.
                second.value = (second.value as AssistantTaskDraft).copy(date = CalendarTime.dateOf(millis))
            }
            3 -> {
                val time = input as LocalTime
                first.value = false
                second.value = (second.value as AssistantTaskDraft).copy(time = time)
            }
            4 -> {
                first.value = input as String
                second.value = null
            }
            5 -> {
                val checked = input as Boolean
                // Second always holds the negation of first, so checked true stores false there.
                first.value = checked
                second.value = !checked
            }
            6 -> {
                val user = input as User
                val known = first.value as Map<Long, Any?>
                val userId = user.userId
                // Returns true when the user's id is a key of the map in first or a member of the
                // set in second. Either match alone is enough.
                return known.containsKey(userId) || (second.value as Set<Long>).contains(userId)
            }
            7 -> {
                first.value = input as String
                second.value = null
            }
            8 -> {
                // Keeps at most the first 64 characters, and shorter input is stored unchanged.
                first.value = (input as String).take(64)
                second.value = null
            }
            9 -> {
                first.value = input as String
                second.value = null
            }
            10 -> {
                first.value = input as String
                second.value = null
            }
            11 -> {
                first.value = input as String
                second.value = null
            }
            12 -> {
                // Keeps only ASCII digits, then the first six. For example, "12a3-4567" becomes
                // "123456".
                first.value = (input as String).filter { ch -> ch in '0'..'9' }.take(6)
                second.value = null
            }
            13 -> {
                first.value = (input as String).filter { ch -> ch in '0'..'9' }.take(6)
                second.value = null
            }
            14 -> {
                first.value = CardUi.phoneInput(input as String)
                second.value = null
            }
            15 -> {
                first.value = (input as String).filter { ch -> ch in '0'..'9' }.take(6)
                second.value = null
            }
            16 -> {
                val id = input as Long
                first.value = id
                second.value = false
            }
            17 -> {
                val uri = input as Uri
                // Wraps the single Uri in a one-element list and hands both states to mediaPickerFinish.
                mediaPickerFinish(first, second, MediaPickResult(listOf(uri)))
            }
            18 -> {
                val uri = input as Uri
                mediaPickerFinish(first, second, MediaPickResult(listOf(uri)))
            }
            19 -> {
                // First is cleared even when the list is null. In that case second keeps its
                // previous value.
                val list = input as List<*>?
                first.value = false
                if (list != null) {
                    second.value = list
                }
            }
            20 -> {
                // Same digit filter as the six-digit kinds, but it allows up to nine digits.
                first.value = (input as String).filter { ch -> ch in '0'..'9' }.take(9)
                second.value = null
            }
            else -> {
                val view: View = input as WebView
                // The view is visible only when first is true and second is null. Any other
                // combination sets it to INVISIBLE, which hides the WebView but keeps its layout
                // space.
                view.visibility = if ((first.value as Boolean) && (second.value as String?) == null) View.VISIBLE else View.INVISIBLE
            }
        }
        return Unit
    }
}
