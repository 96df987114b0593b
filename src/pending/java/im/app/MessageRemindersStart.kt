/*
 * Startup stage that reads every stored conversation and hands each qualifying one to the reminder
 * scheduler, one call per conversation. The whole loop sits inside a single guarded block.
 */
package im.app

/**
 * Schedules reminders for conversations that have a last message and a pending todo,
 * guarded by [AccountSession.safely] under the "message reminders" label.
 */
internal val MessageRemindersStart: AccountStartupStage = { session ->
    session.safely("message reminders") {
        session.store.conversations()
            .filter { it.lastMessageId != null && it.pendingTodoId != null }
            .forEach { ready ->
                userFacingTaskRunErrorPolicy.reminders.scheduleFor(
                    accountId = session.accountId,
                    conversationId = ready.id,
                    conversationTitle = ready.title,
                    highPriorityMessageId = ready.oldestUnseenHighPriorityMessageId,
                    pendingQuestionId = ready.pendingQuestionId,
                    pendingQuestionPrompt = ready.pendingQuestionPrompt,
                    pendingTodoTitle = ready.pendingTodoTitle
                )
            }
    }
}
