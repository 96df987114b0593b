/*
 * Backs three no-argument click handlers, chosen by the constructor that built it. The first two
 * wrap the captured scope, image and application into a ViewerImageAction and pass it to callback,
 * differing only in argument order. The third checks the current step of an assistant ask form. It
 * either sends the form to show next through callback, shows a toast for a missing answer, or
 * hands the collected answers to host.
 */
package im.app.ui.chat

import im.app.ImApplication
import im.app.ui.components.Toasts
import im.core.presentation.AskDraft
import im.core.presentation.AskForm
import im.core.presentation.AssistantAskUi
import im.core.presentation.ViewerImage
import im.core.protocol.AssistantAsk
import im.core.protocol.AssistantAskAnswer
import im.core.protocol.AssistantAskQuestion
import kotlinx.coroutines.CoroutineScope

/** Viewer action handlers and the ask form's submit step. */
@Suppress("FunctionName")
internal class ViewerActionRunner : () -> Unit {
    private val classId: Int
    private val callback: (Any?) -> Unit
    /**
     * subject, detail and host are typed Any because their contents differ per constructor; invoke
     * casts them back according to classId.
     */
    private val subject: Any
    private val detail: Any
    private val host: Any
    private val flag: Boolean

    /** Hands [callback] a [ViewerImageAction] built from `(scope, image, application, flag)`. */
    constructor(
        callback: (Any?) -> Unit,
        scope: CoroutineScope,
        image: ViewerImage,
        application: ImApplication,
        flag: Boolean
    ) {
        this.classId = 0
        this.callback = callback
        this.subject = scope
        this.detail = image
        this.host = application
        this.flag = flag
    }

    /** Hands [callback] a [ViewerImageAction] built from `(scope, application, image, flag)`. */
    constructor(
        callback: (Any?) -> Unit,
        scope: CoroutineScope,
        application: ImApplication,
        image: ViewerImage,
        flag: Boolean
    ) {
        this.classId = 1
        this.callback = callback
        this.subject = scope
        this.detail = image
        this.host = application
        this.flag = flag
    }

    /** Ask submit: point at a missing answer, advance a step, or flush answers to [host] (onSubmit). */
    constructor(
        disambiguate: Boolean,
        ask: AssistantAsk,
        form: AskForm,
        callback: (Any?) -> Unit,
        host: (Any?) -> Unit
    ) {
        this.classId = 2
        this.callback = callback
        this.subject = ask
        this.detail = form
        this.host = host
        this.flag = disambiguate
    }

    @Suppress("ReturnCount")
    override fun invoke() {
        when (classId) {
            0 -> callback(
                ViewerImageAction(
                    subject as CoroutineScope,
                    detail as ViewerImage,
                    host as ImApplication,
                    flag
                )
            )
            1 -> callback(
                ViewerImageAction(
                    subject as CoroutineScope,
                    host as ImApplication,
                    detail as ViewerImage,
                    flag
                )
            )
            else -> {
                // When disambiguate was set, this handler does nothing at all.
                if (flag) return
                val ask = subject as AssistantAsk
                val form = detail as AskForm
                val questions = ask.questions
                val index = form.index
                val drafts = form.drafts
                // Requires form.index to be a valid index into both questions and drafts. An
                // unanswered current question keeps the same form.
                val step = if (!isAnswered(questions[index], drafts[index])) {
                    AssistantAskUi.Step.Missing(form)
                } else if (index >= questions.lastIndex) {
                    // On the last question, go back to the first unanswered one before submitting
                    val missing = questions.indices.firstOrNull { !isAnswered(questions[it], drafts[it]) }
                    // Example: with three questions, index 2 answered and question 1 unanswered,
                    // this yields Missing with index 1.
                    if (missing != null) {
                        AssistantAskUi.Step.Missing(form.copy(index = missing))
                    } else {
                        AssistantAskUi.Step.Submit(
                            questions.mapIndexedTo(ArrayList()) { i, question ->
                                val draft = drafts[i]
                                // Choices are emitted in option order, and a choice matching no
                                // option label is dropped. For options A, B, C with choices {C, A}
                                // the result is [A, C]. The other text is trimmed, or empty when
                                // other is off.
                                val labels = question.options.map { it.label }
                                AssistantAskAnswer(
                                    other = if (draft.otherOn) draft.other.trim() else "",
                                    choices = labels.filter { draft.choices.contains(it) }
                                ).let { (it.choices + it.other).filter(String::isNotEmpty).joinToString("\u3001") }
                            }
                        )
                    }
                } else {
                    // index + 1 stays in range because this branch runs only when index is below
                    // lastIndex.
                    AssistantAskUi.Step.Next(form.copy(index = index + 1))
                }
                when (step) {
                    is AssistantAskUi.Step.Missing -> {
                        // The form is sent back only when it moved, so a Missing on the current
                        // question shows the toast without re-sending the same form.
                        if (step.form != form) callback(step.form)
                        Toasts.show("\u8bf7\u9009\u62e9\u6216\u586b\u5199")
                    }
                    is AssistantAskUi.Step.Next -> callback(step.form)
                    is AssistantAskUi.Step.Submit -> (host as (Any?) -> Unit)(step.answers)
                }
            }
        }
    }
}

/** A question counts as answered when a checked "other" has text and the pick count fits single or multi choice. */
private fun isAnswered(q: AssistantAskQuestion, d: AskDraft): Boolean {
    // A checked but blank other fails even when options are picked.
    if (d.otherOn && d.other.isBlank()) return false
    // A checked other counts as one pick. For single choice, one option plus other gives 2 and
    // fails; multi choice needs at least one pick.
    val picked = d.choices.size + if (d.otherOn) 1 else 0
    return if (q.multi) picked >= 1 else picked == 1
}
