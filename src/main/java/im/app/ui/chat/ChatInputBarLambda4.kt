/*
 * DisposableEffect body for the recorder: it returns HoldToTalkButtonOnDispose bound to the
 * recorder, passing 0 when classId is 0 and 1 for any other value.
 */
package im.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import im.app.media.AudioRecorder

internal class ChatInputBarLambda4(val recorder: AudioRecorder, val classId: Int) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(p1: DisposableEffectScope): DisposableEffectResult {
        return if (classId != 0) HoldToTalkButtonOnDispose(recorder, 1) else HoldToTalkButtonOnDispose(recorder, 0)
    }
}
