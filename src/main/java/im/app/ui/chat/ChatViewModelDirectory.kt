/*
 * Holds a user map plus optional ordered names and bot ids.
 */
package im.app.ui.chat

class ChatViewModelDirectory(
    val users: Map<Long, Any>,
    val names: LinkedHashMap<Long, String>?,
    val bots: HashSet<Long>?,
)
