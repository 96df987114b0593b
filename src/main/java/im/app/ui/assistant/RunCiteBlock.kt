/*
 * Runs the given suspend block in the caller's coroutine.
 */
package im.app.ui.assistant

suspend fun runCiteBlock(block: suspend () -> Unit) = block()
