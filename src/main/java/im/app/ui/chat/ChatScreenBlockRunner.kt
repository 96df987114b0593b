package im.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches [block] in this scope. */
internal fun CoroutineScope.runChatScreenBlock(block: suspend () -> Unit) { launch { block() } }
