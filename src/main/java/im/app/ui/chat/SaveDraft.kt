package im.app.ui.chat

/** Persists the conversation's draft text through the account session. */
internal suspend fun saveDraft(model: ChatViewModel, text: String) =
    model.account.saveDraft(model.cid, text)
