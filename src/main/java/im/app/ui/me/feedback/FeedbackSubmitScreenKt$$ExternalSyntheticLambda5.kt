/*
 * Sends picker results and body edits from FeedbackSubmitScreen to FeedbackSubmitViewModel, with
 * the action chosen by kind.
 */
package im.app.ui.me.feedback

import android.net.Uri
import im.core.presentation.Feedbacks

/** 0:多选截图结果;1:单选截图结果;其余:正文输入变化。 */
class `FeedbackSubmitScreenKt$$ExternalSyntheticLambda5`(
    val model: FeedbackSubmitViewModel,
    val kind: Int,
) : (Any?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // Kind 0 must be paired only with the multi-picker, whose result is a URI list;
                // the list is empty on cancel.
                val uris = value as List<Uri>
                model.add(uris)
            }
            1 -> {
                val uri = value as Uri?
                if (uri != null) {
                    model.add(listOf(uri))
                }
            }
            else -> {
                val raw = value as String
                // Line handling and the 500 cap are applied before the text reaches the model.
                model.text = Feedbacks.cut(500, Feedbacks.keepLines(raw, false))
            }
        }
    }
}
