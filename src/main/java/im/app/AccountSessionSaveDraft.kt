/*
 * Private suspend extensions on AccountSession, each doing one account action: saving a
 * conversation draft in the local database, renaming a group through the client, resetting a
 * member's password through the org-admin HTTP API, and accepting or requesting a friend.
 */
package im.app

import im.app.ui.components.Toasts
import im.app.ui.group.rename

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun AccountSession.saveDraftConversation(cid: Long, text: String) {
    // A conversation that is not in the database is silently skipped.
    val conversation = db.conversations.get(cid) ?: return
    // An unchanged draft causes no write, so the stored draftTime is kept.
    if (conversation.draft == text) return
    db.conversations.upsert(
        conversation.copy(
            draft = text,
            // An empty draft carries no timestamp
            draftTs = if (text.isEmpty()) 0L else System.currentTimeMillis(),
        )
    )
}

private suspend fun AccountSession.renameGroup(gid: Long, name: String) =
    client.groups.rename(gid, name)

private suspend fun AccountSession.resetMemberPassword(uid: Long, password: String) {
    orgAdmin.api.http.post(
        "/org-admin/users/$uid/reset-password",
        buildJsonObject { put("password", password) },
        JsonElement.serializer(),
        true,
    )
    Toasts.show("\u5bc6\u7801\u5df2\u91cd\u7f6e\uff0c\u4ed6\u8981\u7528\u65b0\u5bc6\u7801\u91cd\u65b0\u767b\u5f55")
}

private suspend fun AccountSession.acceptFriend(uid: Long, message: String) {
    friends.accept(uid, message)
}

private suspend fun AccountSession.requestFriend(uid: Long, message: String) {
    friends.request(uid, message)
}
