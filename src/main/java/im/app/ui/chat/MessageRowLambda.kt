@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Restart lambda for one message row in the history lists: it recomposes a location, link or file
 * row for the captured message and text, chosen by classId.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.core.model.Message

internal class MessageRowLambda(private val message: Message, private val text: String, private val classId: Int) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p0: ComposerImpl, p1: Int) {
        // 0 draws LocationRow, 1 draws LinkRow, and every other value draws FileRow; p1 is
        // ignored.
        when (classId) {
            0 -> {
                val composer = p0
                (::LocationRow as (Message, String, Composer, Int) -> Unit)(message, text, composer, updateChangedFlags(1))
            }
            1 -> {
                val composer = p0
                (::LinkRow as (Message, String, Composer, Int) -> Unit)(message, text, composer, updateChangedFlags(1))
            }
            else -> {
                val composer = p0
                (::FileRow as (Message, String, Composer, Int) -> Unit)(message, text, composer, updateChangedFlags(1))
            }
        }
    }
}
