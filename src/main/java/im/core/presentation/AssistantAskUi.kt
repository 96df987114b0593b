/*
 * Defines the states an ask-tool run moves through (next form, sending the collected answers, a
 * form still missing something) and a record of each finished turn.
 */
package im.core.presentation

/** Assistant-agent's ask tool. */
class AssistantAskUi {
    /** What the tool is shown as it runs. */
    sealed interface Step {
        data class Next(val form: AskForm) : Step

        /** The collected answers, ready to be sent. */
        data class Submit(val answers: ArrayList<String>) : Step

        data class Missing(val form: AskForm) : Step
    }

    /** One finished turn: what was asked and what was answered. */
    data class Line(val question: String, val answer: String)
}
