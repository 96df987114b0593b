@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Captures a message, a flag, two Long values and the changed bits, so the composer can re-run the
 * call body with the same arguments.
 */
package im.app.ui.chat

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.graphics.Color
import im.core.model.Message

/**
 * 重组用的 lambda：重新调用 `CallBody_Bx497Mc(...)`。
 */
internal class CallBodyLambda(
    private val message: Message,
    private val flag: Boolean,
    private val first: Long,
    private val second: Long,
    private val bits: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * The stored bits are ORed with 1 before updating, so 0 becomes updateChangedFlags(1). The
     * composer's argument i is not used.
     */
    override fun invoke(composer: ComposerImpl, i: Int) {
        @Suppress("UNCHECKED_CAST")
        (::CallBody as (Message, Boolean, Long, Color, Composer, Int) -> Unit)(
            message,
            flag,
            first,
            Color(second.toULong()),
            composer,
            updateChangedFlags(bits or 1),
        )
    }
}
