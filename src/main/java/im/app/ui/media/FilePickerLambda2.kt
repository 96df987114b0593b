/*
 * Routes one-argument Compose callbacks for many screens through one function object, with classId
 * choosing the branch and a shared MutableState as the only state. Most branches cast the argument
 * to the type their screen sends and write it, sometimes trimmed or filtered, into that state. A
 * few read the state instead, to set WebView visibility or to choose an error. A caller must pair
 * each classId with the argument type and state content its branch casts to.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import android.view.View
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.IntSize
import coil3.compose.AsyncImagePainter
import im.app.ui.group.groupError
import im.app.ui.me.PrivacyScreensLambda3
import im.core.model.GroupInfo
import im.core.model.InvitePending
import im.core.presentation.CertState
import im.core.presentation.ConversationFilter
import im.core.presentation.FilePickTab
import im.core.sync.GroupResult.Failed
import java.io.File

// One callback class shared by many screens; [classId] selects which callback body runs.
class FilePickerLambda2(
    private val state: MutableState<Any?>,
    private val classId: Int,
) : Function1<Any?, Any?> {
    /**
     * Every branch casts p0 unchecked, so an argument of another type throws ClassCastException
     * instead of being ignored.
     */
    override fun invoke(p0: Any?): Any? {
        when (classId) {
            0 -> {
                val text = p0 as String
                // Keeps at most the first 50 characters, so pasting 60 characters stores only the
                // first 50, while shorter input is stored unchanged.
                state.value = text.take(50)
            }
            1 -> {
                val filter = p0
                state.value = filter
            }
            2 -> {
                val failed = p0 as Failed
                // A null GroupInfo makes the flag false, so groupError gets true only when a
                // loaded group has tenantKind 3.
                val value = state.value as GroupInfo?
                return groupError(failed, value?.tenantKind == 3)
            }
            3 -> {
                val nickname = p0 as String
                state.value = nickname
            }
            4 -> {
                val filter = p0 as ConversationFilter
                state.value = filter
            }
            5 -> {
                val text = p0 as String
                state.value = text
            }
            6 -> {
                val focusState = p0 as FocusStateImpl
                state.value = focusState.isFocused
            }
            7 -> {
                val wv = p0 as WebView
                // The state must hold a non-null Boolean here, and INVISIBLE rather than GONE
                // keeps the WebView's layout space while it is hidden.
                wv.visibility = if (state.value as Boolean) View.VISIBLE else View.INVISIBLE
            }
            8 -> {
                val next = p0 as CertState
                state.value = next
            }
            9 -> {
                val next = p0 as InvitePending
                state.value = next
            }
            10 -> {
                val s = p0 as String
                state.value = s
            }
            11 -> {
                val s = p0 as String
                state.value = s
            }
            12 -> {
                val s = p0 as String
                state.value = s
            }
            13 -> {
                val it = p0 as String
                state.value = it
            }
            14 -> {
                val it = p0 as String
                state.value = it
            }
            15 -> {
                val s = p0 as String
                // Because && binds tighter than ||, this keeps ASCII letters and digits plus '_'
                // and '-', then caps the result at 20 characters, so "Ab c_é-9!" becomes "Abc_-9".
                state.value = s.filter { it.isLetterOrDigit() && it.code < 128 || it == '_' || it == '-' }.take(20)
            }
            16 -> {
                val s = p0 as String
                // Strips both line-feed and carriage-return characters so that "a\r\nb" is stored
                // as "ab", keeping the value on one line.
                state.value = s.replace("\n", "").replace("\r", "")
            }
            17 -> {
                val builder = p0 as SemanticsConfiguration
                builder.role = Role.Button
                builder.contentDescription = "拍照，按住录像"
                // Presents the control to accessibility services as a button with a description
                // and a labelled click action whose handler shares this same state.
                builder[SemanticsActions.OnClick] = AccessibilityAction("拍照", PrivacyScreensLambda3(25, state) as () -> Boolean)
            }
            18 -> {
                val file = p0 as File?
                state.value = file
            }
            19 -> {
                val photo = p0 as File?
                state.value = photo
            }
            20 -> {
                val tab = p0 as FilePickTab
                state.value = tab
            }
            21 -> {
                val filter = p0
                state.value = filter
            }
            22 -> {
                p0 as DisposableEffectScope
                // As a DisposableEffectScope callback it does nothing on entry and returns
                // the PDF document's disposer, bound to the same state, as the dispose result.
                return PdfPagesDisposer(state as MutableState<PdfDoc?>)
            }
            23 -> {
                p0 as DisposableEffectScope
                // Same as the previous branch but for a page bitmap.
                return PdfPageBitmapDisposer(state as MutableState<android.graphics.Bitmap?>)
            }
            24 -> {
                p0 as Offset
                // The tap offset is ignored, and each call flips the stored Boolean, so two taps
                // restore the original value.
                state.value = !(state.value as Boolean)
            }
            25 -> {
                val it = p0 as WebView
                it.visibility = if (state.value as Boolean) View.VISIBLE else View.INVISIBLE
            }
            26 -> {
                val it = p0 as IntSize
                state.value = it
            }
            27 -> {
                val it = p0 as IntSize
                state.value = it
            }
            28 -> {
                p0 as AsyncImagePainter.State.Success
                // Only a successful image load passes this cast, and this branch never sets the
                // flag back to false.
                state.value = true
            }
            else -> {
                // Every classId outside 0 to 28 falls here, so any other id is handled as a
                // Playback update.
                val value = p0 as Playback
                state.value = value
            }
        }
        // Every branch except 2, 22 and 23 reaches this line, because those three return early.
        return Unit
    }
}
