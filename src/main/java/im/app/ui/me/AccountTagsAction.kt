/*
 * Two no-argument callbacks over AccountTagsViewModel: one reloads it, and the other turns its
 * recoError code into a toast message.
 */
package im.app.ui.me

import im.app.ui.components.Toasts

// Reloads the account tags.
internal class AccountTagsReload(private val m: AccountTagsViewModel) : () -> Unit {
    override fun invoke() {
        m.load()
    }
}

// Shows a toast describing the last recommendation error.
internal class AccountTagsAction(private val m: AccountTagsViewModel) : () -> Unit {
    override fun invoke() {
        // recoError is read on each call; any code not matched below, such as 42, falls to else,
        // which shows the generic message with （42） appended.
        Toasts.show(when (m.recoError) {
            0 -> "网络不可用，请稍后再试"
            9500 -> {                              // not a member anymore
                val name = ""
                if (name.isBlank()) "你已不在这家企业" else "你已不在「$name」"
            }
            1004 -> "操作太频繁，请稍后再试"
            else -> "操作失败，请稍后再试（${m.recoError}）"
        })
    }
}
