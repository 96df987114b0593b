/*
 * Emits a single null into the given AccountSessionSpecialMap4 collector.
 */
package im.app.ui.chat

import im.app.AccountSessionSpecialMap4

internal suspend fun AccountSessionSpecialMap4.resumeSpecialMap1() = emit(null)
