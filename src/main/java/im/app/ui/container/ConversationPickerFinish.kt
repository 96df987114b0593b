/*
 * Ends the conversation picker: answers the request with the picked rows as pick targets, or with
 * null when nothing was confirmed, then closes the sheet.
 */
package im.app.ui.container

/** [picked] holds the keys of the checked rows of [items]; null answers the request with nothing. */
fun conversationPickerSheetFinish(request: ConversationPickRequest, onDismiss: () -> Unit, items: List<PickItem>, picked: Collection<String>?) {
    request.result.complete(picked?.let { keys ->
        items.filter { it.key in keys }.map { item ->
            when (item) {
                is PickItem.Group -> PickTarget.Conversation(item.cid)
                is PickItem.Person -> PickTarget.User(item.user.userId)
                is PickItem.FileHelper -> PickTarget.FileHelper.INSTANCE
            }
        }
    })
    onDismiss()
}
