@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Restart lambda shared by two composables: classId 0 calls EmojiCell with the captured text and
 * callback, and any other value calls CaptchaPage.
 */
package im.app.ui.chat

import im.app.ui.login.CaptchaPage
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import im.core.presentation.CaptchaResult
import java.util.concurrent.atomic.AtomicBoolean

class ChatInputBarLambda27(val text: String, val onClick: Function1<String, Unit>, unused: Int, val classId: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The flags are built from 1 alone, so neither p2 nor the constructor's unstored Int
        // affects the call.
        if (classId == 0) (::EmojiCell as (String, (String) -> Unit, Composer, Int) -> Unit)(text, onClick, p1, updateChangedFlags(1)) else {
            // The captcha page reports into its own result state; onClick is not part of its call.
            (::CaptchaPage as (String, AtomicBoolean, MutableState<CaptchaResult?>, Composer, Int) -> Unit)(text, AtomicBoolean(false), mutableStateOf(null), p1, updateChangedFlags(1))
        }
    }
}
