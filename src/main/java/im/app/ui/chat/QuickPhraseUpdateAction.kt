/*
 * Sends a SendQueueUpdate for the given id to the repository, with code 1 when kind is 0 and code
 * 2 otherwise.
 */
package im.app.ui.chat

import im.core.sync.SendQueueUpdate

class QuickPhraseUpdateAction(private val repo: QuickPhraseRepo, private val id: Int, private val kind: Int) : Function0<Unit> {
    override fun invoke() { when (kind) { 0 -> repo.update(SendQueueUpdate(id, 1)); else -> repo.update(SendQueueUpdate(id, 2)) } }
}
