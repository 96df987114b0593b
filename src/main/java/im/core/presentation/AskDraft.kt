package im.core.presentation

/** Draft answer for one question: selected choices, whether "other" is on, and its text. */
data class AskDraft(val choices: List<String>, val otherOn: Boolean, val other: String)
