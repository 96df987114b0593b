/*
 * Which conversations a mini-app may send into: those the user picked for it (chooseConversation,
 * shareCard's picker) and single chats with contacts the user picked (chooseContact, with the
 * time of the pick). Guarded by the gate itself.
 */
package im.app.ui.container

class SendGate {
    /** Conversation ids the user picked. */
    val scope = HashSet<Long>()

    /** Picked contacts' user ids, with the time each was picked. */
    val tails = HashMap<Long, Long>()

    fun rememberConversations(cids: Collection<Long>) {
        synchronized(this) { scope.addAll(cids) }
    }

    /**
     * Null when every conversation of [cids] is open to the app: picked itself, or a single chat
     * whose peer ([peerOf]) was picked. Otherwise the error code 7002.
     */
    fun check(cids: Collection<Long>, peerOf: (Long) -> Long?): Int? = synchronized(this) {
        val denied = cids.any { cid -> cid !in scope && peerOf(cid)?.let { it in tails } != true }
        if (denied) 7002 else null
    }
}
