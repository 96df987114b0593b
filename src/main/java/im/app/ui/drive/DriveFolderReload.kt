/*
 * Increments the reload counter each time the session's drive change feed reports this folder's
 * node id; other ids are ignored.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableIntState
import im.app.AccountSession

// Never returns normally: the change feed is a shared flow.
private suspend fun AccountSession.collectDriveFolderChanges(nodeId: Long, reload: MutableIntState): Nothing {
    drive.changed.collect { changedId ->
        if (changedId == nodeId) reload.intValue++
    }
}
