/*
 * Reacts to lifecycle events with one of four behaviours chosen by kind: saving the composer draft
 * on stop, attaching the platform back dispatcher on create, running a stored callback on one
 * chosen event, or forwarding resume and pause to a container web view. What first and second hold
 * depends on kind, and each branch casts them when an event arrives, so a mismatched pairing
 * throws at that point.
 */
package im.app.ui.chat

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import im.app.ui.container.ContainerController
import im.app.ui.container.ContainerWebView

// Lifecycle observer shared by several call sites; `kind` selects the behaviour.
internal class ChatInputBarLambda8(private val kind: Int, private val first: Any?, private val second: Any?) : LifecycleEventObserver {
    /**
     * Puts the state in first and the target in second, which is the order that kind 0, kind 2 and
     * the default branch read.
     */
    constructor(target: Any?, state: MutableState<*>, kind: Int) : this(kind, state, target)

    @Suppress("UNCHECKED_CAST")
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            // Save the draft when the screen stops.
            0 -> if (event == Lifecycle.Event.ON_STOP) (first as MutableState<TextFieldValue?>).value?.let {
                (second as ChatViewModel).saveDraft(it.text)
            }
            1 -> {
                val dispatcher = first as OnBackPressedDispatcher
                val activity = second as ComponentActivity
                if (event == Lifecycle.Event.ON_CREATE) {
                    // On create, the dispatcher is attached to the activity's back-invoked
                    // dispatcher, which also refreshes its callback registration from whether any
                    // enabled callback exists.
                    dispatcher.setOnBackInvokedDispatcher(activity.onBackInvokedDispatcher)
                }
            }
            // The callback is read from the state when the event arrives, so one that replaced it
            // after registration is the one that runs.
            2 -> if (event == second as Lifecycle.Event) ((first as MutableState<*>).value as (() -> Unit)).invoke()
            else -> when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    (first as MutableState<ContainerWebView?>).value?.view?.onResume()
                    // The web view resumes in every case, but pageShow is emitted only while the
                    // controller's stacked value is null; the same rule gates pageHide.
                    if ((second as ContainerController).stacked == null) second.emit("pageShow")
                }
                Lifecycle.Event.ON_PAUSE -> {
                    (first as MutableState<ContainerWebView?>).value?.view?.onPause()
                    if ((second as ContainerController).stacked == null) second.emit("pageHide")
                }
                else -> {}
            }
        }
    }
}
