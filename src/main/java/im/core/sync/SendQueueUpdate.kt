/*
 * A quick-phrase list change: drops the phrase at index; every kind does the same.
 */
package im.core.sync

class SendQueueUpdate(private val index: Int, private val kind: Int) : (List<String>) -> List<String> {
    override fun invoke(old: List<String>): List<String> = old.filterIndexed { i, _ -> i != index }
}
