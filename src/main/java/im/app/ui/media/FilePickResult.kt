/*
 * Callers branch on Files, holding a mutable ArrayList of items, or System, holding a single Uri.
 */
package im.app.ui.media

import android.net.Uri
import im.core.presentation.FilePickItem

/** Outcome of a file pick: the selected items, or a document Uri from the system picker. */
sealed interface FilePickResult {
    data class Files(val items: ArrayList<FilePickItem>) : FilePickResult
    data class System(val uri: Uri) : FilePickResult
}
