@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Restart lambda shared by two composables: classId 0 calls EmojiCell with the captured text and
 * callback, and any other value calls CaptchaPage.
 */
package im.app.ui.chat

import im.app.ui.login.CaptchaPage
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import kotlin.uuid.CaptchaPage

class ChatInputBarLambda27(val text: String, val onClick: Function1<String, Unit>, unused: Int, val classId: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The flags are built from 1 alone, so neither p2 nor the constructor's unstored Int
        // affects the call.
        if (classId == 0) (::EmojiCell as (String, (String) -> Unit, Composer, Int) -> Unit)(text, onClick, p1, updateChangedFlags(1)) else CaptchaPage(text, onClick, p1, updateChangedFlags(1))
    }
}
