/*
 * Sends one null value into this AccountSessionSpecialMap4 collector.
 */
package im.app.ui.chat

import im.app.AccountSessionSpecialMap4

internal suspend fun AccountSessionSpecialMap4.resumeSpecialMap4() = emit(null)
