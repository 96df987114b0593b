/*
 * Implements a zero-argument callback over one captured MutableState, where an integer fixed at
 * construction picks which of about thirty actions runs on each invoke. Most actions write null,
 * true or false into the state, so callers use them to open, close or dismiss a piece of UI. A few
 * read the state as an object instead: an ExoPlayer that gets paused, or a ContainerWebView that
 * is sent through a reload sequence. Case 14 returns the state's Boolean, and case 17 returns
 * whatever its delegated call returns; every other case returns Unit.
 */
package im.app.ui.chat

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import im.app.ui.components.SHEET_IN
import im.app.ui.container.CacheSweep
import im.app.ui.container.ContainerController
import im.app.ui.container.ContainerWebView
import im.app.ui.container.MARKER
import im.app.ui.container.Phase

/** Shared callbacks on a single state of the chat UI; [`$r8$classId`] selects the action. */
class `ChatScreenKt$$ExternalSyntheticLambda7`(
    state: MutableState<Any?>,
    classId: Int,
) : Function0<Any?> {
    /**
     * Fixed for the life of the instance, so one callback always performs the same action; any id
     * above 28 or below 0 falls into the else branch and writes false.
     */
    @JvmField
    val `$r8$classId`: Int = classId

    /**
     * The value type this state holds differs by id (Boolean, nullable object, ExoPlayer,
     * ContainerWebView), so id and state must be paired correctly or the casts in invoke throw
     * ClassCastException.
     */
    @JvmField
    val `f$0`: MutableState<Any?> = state

    override fun invoke(): Any? {
        when (`$r8$classId`) {
            0 -> {
                `f$0`.value = null
                return Unit
            }
            1 -> {
                `f$0`.value = true
                return Unit
            }
            2 -> {
                `f$0`.value = false
                return Unit
            }
            3 -> {
                `f$0`.value = null
                return Unit
            }
            4 -> {
                `f$0`.value = false
                return Unit
            }
            5 -> {
                `f$0`.value = false
                return Unit
            }
            6, 7, 8, 9, 10, 11 -> {
                `f$0`.value = null
                return Unit
            }
            12 -> {
                `f$0`.value = false
                return Unit
            }
            13 -> {
                // A null player is skipped; otherwise only playWhenReady is cleared, which pauses
                // playback without releasing the player.
                val player = `f$0`.value as ExoPlayer?
                if (player != null) {
                    player.playWhenReady = false
                }
                return Unit
            }
            14 -> {
                val easing: CubicBezierEasing = SHEET_IN
                // Throws if the state holds null or a non-Boolean; this branch reads rather than
                // writes.
                return `f$0`.value as Boolean
            }
            15, 16 -> {
                `f$0`.value = true
                return Unit
            }
            17 -> return `f$0`.value
            18 -> {
                `f$0`.value = null
                return Unit
            }
            19 -> {
                // The whole reload sequence is skipped while the state holds no web view.
                val webView = `f$0`.value as ContainerWebView?
                if (webView != null) {
                    val controller: ContainerController = webView.controller
                    // The reveal generation is bumped before anything else, so it already differs
                    // from its earlier value when loading restarts.
                    controller.reveal.gen++
                    val loading: CacheSweep = controller.loading
                    // Runs only while a keep value is pending; clearing keep before calling roots
                    // means the callback fires at most once per pending value.
                    if ((loading.keep as String?) != null) {
                        loading.keep = null
                        val roots = loading.roots
                        val skipNames = loading.skipNames as String?
                        roots.invoke(skipNames)
                    }
                    // Phase, document generation and timeout are all updated before reload is
                    // called, so they are already in their new state when the reload begins.
                    controller.phase = Phase.Loading
                    webView.replies.docGen += 1L
                    webView.startTimeout()
                    webView.view.reload()
                }
                return Unit
            }
            20 -> {
                `f$0`.value = false
                return Unit
            }
            21, 22, 23 -> {
                `f$0`.value = true
                return Unit
            }
            24 -> {
                val state = `f$0`
                // Toggles the state by writing the negation of the Boolean the helper reads from
                // that same state.
                state.value = !(state.value as Boolean)
                return Unit
            }
            25 -> {
                val marker = MARKER
                `f$0`.value = null
                return Unit
            }
            26, 27 -> {
                `f$0`.value = false
                return Unit
            }
            28 -> {
                `f$0`.value = null
                return Unit
            }
            else -> {
                `f$0`.value = false
                return Unit
            }
        }
    }
}
