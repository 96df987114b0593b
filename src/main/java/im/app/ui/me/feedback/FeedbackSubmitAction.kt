/*
 * The submission launched by FeedbackSubmitViewModel.submit: uploads the screenshots still without
 * a URL, posts the feedback with the device block and, when included, the crash record, and hands
 * the new feedback id to onSubmitted. A failure shows a toast; submitting is cleared either way.
 */
package im.app.ui.me.feedback

import im.app.CrashLog
import im.app.ui.components.Toasts
import im.core.model.ImLog
import im.core.protocol.ProtocolJson
import im.data.network.FeedbackCrashDto
import im.data.network.FeedbackDeviceDto
import im.data.network.FeedbackDto
import im.data.network.FeedbackSubmit
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal class FeedbackSubmitAction(
    private val model: FeedbackSubmitViewModel,
    private val crash: CrashLog.Entry?,
    private val device: FeedbackDeviceDto,
    private val onSubmitted: (String) -> Unit,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        try {
            val images = model.shots.map { shot ->
                // A shot uploaded by an earlier attempt keeps its URL, so a retry only uploads the rest.
                shot.url ?: model.upload(shot.uri).also { url ->
                    model.shots = model.shots.map { if (it.key == shot.key) it.copy(url = url) else it }
                }
            }
            val body = FeedbackSubmit(
                model.clientFeedbackId, model.type, model.text.trim(), images, device,
                crash?.takeIf { model.includeCrash }?.let { FeedbackCrashDto(it.at, it.text) },
            )
            val dto = model.account.feedback.http.post(
                "/feedback", ProtocolJson.encodeToJsonElement(FeedbackSubmit.serializer(), body),
                FeedbackDto.serializer(), auth = true,
            )
            onSubmitted(dto.feedbackId.toString())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "Feedback", "submit failed: ${e.message}", null)
            Toasts.show("提交失败，请稍后再试")
        } finally {
            model.submitting = false
        }
    }
}
