/*
 * Starts a database load only for a positive quoteSeq that is not cached yet. Because add on
 * quotedLoading both checks and reserves the id, repeated calls do not start a second load.
 */
package im.app.ui.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Loads a quoted message from the database once, unless it is already cached or being loaded.
class ChatScreenQuoteLoad(private val vm: ChatViewModel, private val quoteSeq: Long) {
    fun load() {
        if (quoteSeq > 0L && quoteSeq !in vm._quotedFromDb.value && vm.quotedLoading.add(quoteSeq)) {
            vm.viewModelScope.launch { vm.loadQuoted(quoteSeq) }
        }
    }
}
