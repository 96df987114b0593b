/*
 * Holds one of three click actions as a zero-argument function. The actions are toggling a file in
 * a capped selection, opening a nested chat record, and storing which drive version was picked at
 * which position. classId picks the branch. The secondary constructor takes classId from its last
 * argument: 0 selects the toggle, and any value other than 0 or 1 selects the drive-version store.
 * Each branch casts item and delegate to the types it expects.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.app.ui.chat.ChatRecordNav
import im.app.ui.chat.ChatRecordRef
import im.app.ui.components.Toasts
import im.core.presentation.FilePickItem
import im.core.presentation.FilePickSelection
import im.core.protocol.DriveVersion

internal class FilePickAction : Function0<Unit> {

    private val classId: Int
    private val item: Any?
    private val delegate: Any?
    private val limit: Int
    constructor(chatRecordNav: ChatRecordNav?, chatRecordRef: ChatRecordRef, i: Int) {
        this.classId = 1
        this.item = chatRecordNav
        this.delegate = chatRecordRef
        this.limit = i
    }

    constructor(item: Any?, i: Int, mutableState: MutableState<*>, i2: Int) {
        this.classId = i2
        this.item = item
        this.limit = i
        this.delegate = mutableState
    }

    public override fun invoke() {
        when (this.classId) {
            0 -> {
                // Toggles the item's key; refuses to add beyond the selection's max.
                val pickItem = item as FilePickItem
                val delegate = delegate as MutableState<FilePickSelection>
                val selection = delegate.value
                val key = pickItem.key
                val keys = selection.keys
                val contains = keys.contains(key)
                val max = selection.max
                val filePickSelection: FilePickSelection?
                if (contains) {
                    filePickSelection = FilePickSelection(max, keys - key)
                } else if (keys.size >= max) {
                    filePickSelection = null
                } else {
                    filePickSelection = FilePickSelection(max, keys + key)
                }
                if (filePickSelection == null) {
                    // The message shows limit, the value given at construction, and not
                    // selection.max.
                    Toasts.show("最多选择 $limit 个文件")
                    return
                }
                delegate.value = filePickSelection
            }

            1 -> {
                // Opens the nested record at index [limit] below the current path.
                val nav =
                    item as ChatRecordNav?
                if (nav != null) {
                    val ref = delegate as ChatRecordRef
                    nav.open
                        .invoke(ChatRecordRef(ref.localId,
                            ref.favoriteId,
                            ref.path + limit))
                    return
                }
                return
            }

            else -> {
                (delegate as MutableState<Pair<DriveVersion, Int>?>).value =
                    Pair((item as DriveVersion),
                        limit)
            }
        }
    }
}
