/*
 * Emits a single null into the given ChatScreen21Collector.
 */
package im.app.ui.chat

internal suspend fun ChatScreen21Collector.resumeSpecialMap5() = emit(null)
