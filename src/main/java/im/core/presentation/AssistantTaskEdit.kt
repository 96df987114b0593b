package im.core.presentation

import im.core.protocol.AssistantTaskRule

/** Edit-save types of an assistant task. */
object AssistantTaskEdit {

    /** Schedule kinds with their display labels, in display order. */
    val KINDS: List<Pair<String, String>> =
        listOf("once" to "一次", "daily" to "每天", "weekly" to "每周", "monthly" to "每月")

    /** The outcome of validating an edit. */
    sealed interface Save {
        /** Nothing changed. */
        data object Unchanged : Save

        /** The input cannot be saved; `hint` explains why. */
        data class Invalid(val hint: String) : Save

        /** A change request; each field may be absent. */
        data class Submit(
            val name: String?,
            val rule: AssistantTaskRule?,
            val prompt: String?,
        ) : Save
    }
}
