package im.core.presentation

/**
 * Multi-question form state: the current question index and one draft per question.
 */
data class AskForm(val index: Int, val drafts: List<AskDraft>)
