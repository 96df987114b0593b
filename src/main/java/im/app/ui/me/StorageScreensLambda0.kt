/*
 * Renders one of two small labelled buttons in Compose, both using the captured label, enabled
 * flag and click handler. The constructor that was called decides which button is drawn. invoke
 * casts its first argument to ComposerImpl, ignores the second and returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import androidx.compose.runtime.Composer

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.app.ui.chat.EmojiTabButton
import kotlin.Unit

class StorageScreensLambda0 : Function2<Any?, Any?, Any?> {

    /**
     * The second Int is never stored. This form sends invoke to EmojiTabButton.
     */
    constructor(key: Int, unused: Int, label: String, onClick: Function0<Any?>, enabled: Boolean) {
        classId = 1
        this.key = key
        this.label = label
        this.enabled = enabled
        this.onClick = onClick
    }

    constructor(
        key: Int,
        label: String,
        onClick: Function0<Any?>,
        enabled: Boolean
    ) {
        classId = 0
        this.label = label
        this.enabled = enabled
        this.onClick = onClick
        this.key = key
    }

    override fun invoke(p1: Any?, changed: Any?): Any {
        val composer: ComposerImpl = p1 as ComposerImpl
        when (classId) {
            0 -> {
                // Setting the low bit keeps key's other bits, so key 6 becomes 7 and key 7 stays
                // 7.
                val flags = updateChangedFlags(key or 1)
                (::SmallOutlineButton as (Any?, Any?, Any?, Composer, Int) -> Unit)(label, enabled, onClick, composer, flags)
            }

            else -> {
                // This branch passes key to EmojiTabButton directly and takes its flags from a
                // fixed value instead.
                val flags = updateChangedFlags(49)
                (::EmojiTabButton as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(key, label, onClick, enabled, composer, flags)
            }
        }
        return Unit
    }

    // Chooses which button invoke renders; set by the constructor used.
    private val classId: Int

    private val key: Int

    private val label: String

    private val enabled: Boolean

    private val onClick: Function0<Any?>
}
