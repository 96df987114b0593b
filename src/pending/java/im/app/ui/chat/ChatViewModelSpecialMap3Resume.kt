/*
 * Emits a single null through this AccountSessionSpecialMap4 collector.
 */
package im.app.ui.chat

import im.app.AccountSessionSpecialMap4

internal suspend fun AccountSessionSpecialMap4.resumeSpecialMap3() = emit(null)
