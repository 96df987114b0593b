@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Re-invokes ChatScreen with the twenty captured arguments each time it is called with a composer,
 * so the screen can be recomposed from this object alone. The captured values never change between
 * calls.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession
import im.app.ImApplication
import im.core.model.GroupInfo
import im.core.model.Message
import im.core.model.WorkbenchApp

class ChatScreenLambda83(private val application: ImApplication, private val session: AccountSession, private val peerId: Long, private val audioPlaying: kotlin.Function0<Unit>, private val audioPlayerPlaying: kotlin.Function1<Any?, Unit>, private val audioPlayerPaused: kotlin.Function1<Any?, Unit>, private val audioPlayerResumed: kotlin.Function1<Any?, Unit>, private val tick: kotlin.Function1<Any?, Unit>, private val recordToneDown: kotlin.Function2<Any?, Any?, Unit>, private val recordToneUp: kotlin.Function1<Any?, Unit>, private val recordToneCancel: kotlin.Function1<Any?, Unit>, private val dismissToast: kotlin.Function1<Any?, Unit>, private val dictationRequestPermission: kotlin.Function1<Any?, Unit>, private val dictationTargetBecameVisible: Long, private val friendSuggestionActionSessionId: kotlin.Function1<Any?, Unit>, private val messageEditChanged: kotlin.Function1<Any?, Unit>, private val dictationPermissionRequest: kotlin.Function0<Unit>, private val callbackBubbleSend: kotlin.Function3<Any?, Any?, Any?, Unit>, private val workspaceButtonGone: kotlin.Function1<Any?, Unit>, private val dictationPermissionDenied: kotlin.Function0<Unit>, changed: Int) : Function2<Any?, Any?, Unit> {
    override fun invoke(composer: Any?, changed: Any?) {
        // The first argument must be a ComposerImpl or the cast fails. The second invoke argument
        // is ignored, and the flags passed are always computed from 1.
        (@androidx.compose.runtime.Composable { ChatScreen(this.application, this.session, this.peerId, this.audioPlaying, this.audioPlayerPlaying, this.audioPlayerPaused, this.audioPlayerResumed, this.tick, this.recordToneDown, this.recordToneUp, this.recordToneCancel, this.dismissToast, this.dictationRequestPermission, this.dictationTargetBecameVisible, this.friendSuggestionActionSessionId, this.messageEditChanged, this.dictationPermissionRequest, this.callbackBubbleSend, this.workspaceButtonGone, this.dictationPermissionDenied) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer as ComposerImpl, updateChangedFlags(1))
    }
}
