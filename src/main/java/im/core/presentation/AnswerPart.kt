/*
 * An answer part is either a list of chat blocks or a list of questions to ask.
 */
package im.core.presentation

sealed interface AnswerPart {
    data class Md(val blocks: List<MdBlock>) : AnswerPart
    data class Asks(val questions: ArrayList<String>) : AnswerPart
}
