package im.app.ui.me.feedback

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.data.network.FeedbackDto

/** The bubble's text body: the user's content. */
internal fun feedbackContentText(f: FeedbackDto, c: ImColors): @Composable () -> Unit = {
    Text(f.content, color = c.text, style = ImType.body)
}

/** The bubble's text body: the reply. */
internal fun feedbackReplyText(f: FeedbackDto, c: ImColors): @Composable () -> Unit = {
    Text(f.reply, color = c.text, style = ImType.body)
}
