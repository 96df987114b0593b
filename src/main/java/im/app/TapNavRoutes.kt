/*
 * Turns a two-argument callback into a navigation route. Each instance is fixed to one classId,
 * and every call casts both arguments to the types that id expects, so a mismatched pair throws
 * ClassCastException.
 */
package im.app

import android.net.Uri
import im.app.ui.chat.ChatRecordRef

/**
 * Builds a viewer, chat or chat-search route from two arguments and opens it
 * through [nav]; [classId] selects which route is built.
 */
class TapNavRoutes(
    private val nav: TapNav,
    private val classId: Int
) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        when (classId) {
            0 -> {
                val ref = first as ChatRecordRef
                val index = second as Int
                // This text is appended directly after the index digits, so any extra query text
                // it returns has to begin with its own separator.
                val path = ref.pathParam()
                nav.open("viewer/record?local=${ref.localId}&fav=${ref.favoriteId}&index=$index$path")
            }
            2 -> {
                val cid = first as Long
                val at = second as Long
                // Without a positive message id the chat opens at its default position.
                nav.open(if (at > 0L) "chat/$cid?at=$at" else "chat/$cid")
            }
            3 -> {
                val images = first as List<*>
                val start = second as Int
                // The images are joined by newlines and the whole list is URL-encoded as one
                // parameter, so a list of a and b becomes a%0Ab.
                val joined = images.joinToString("\n") { it.toString() }
                nav.open("viewer/list?images=${Uri.encode(joined)}&start=$start")
            }
            5 -> {
                val cid = first as Long
                val query = second as String
                nav.open("chat/$cid/search?q=${Uri.encode(query)}")
            }
            // 1, 4 and any other id: open the chat at the given message.
            else -> {
                val cid = first as Long
                val at = second as Long
                nav.open("chat/$cid?at=$at")
            }
        }
    }
}
