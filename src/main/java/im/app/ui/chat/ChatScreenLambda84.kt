/*
 * Builds a view model from the captured session, application and peer id and never reads the
 * creation extras, so repeated calls yield equivalent instances.
 */
package im.app.ui.chat

import androidx.lifecycle.viewmodel.CreationExtras
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.assistant.AssistantViewModel

// classId 0 creates the chat view model, any other value the assistant view model
class ChatScreenLambda84(private val session: AccountSession, private val application: ImApplication, private val peerId: Long, private val classId: Int) : Function1<CreationExtras, Any> {
    override fun invoke(extras: CreationExtras): Any = when (this.classId) {
        // Only the chat variant also receives the graph's audio player; both variants share the
        // media service.
        0 -> ChatViewModel(this.session, this.application.graph.media, this.application.graph.audioPlayer, this.peerId)

        else -> AssistantViewModel(this.session, this.application.graph.media, this.peerId)
    }
}
