/*
 * Runs the drive export for the previewed file and stores the returned message, or null, in the
 * given Compose state.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState

import im.app.AccountSession
import im.core.model.Message

private suspend fun driveForward(account: AccountSession, args: FilePreviewArgs, state: MutableState<Message?>) {
    state.value = driveExport(account, args)
}
