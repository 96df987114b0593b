/*
 * Serves two unrelated callbacks from one class, chosen by the constructor used and stored as
 * classId. The untyped fields are cast back in invoke, so what each one holds depends on classId.
 * For classId 0, items is the dialog state, handler the session, related and extra the error and
 * busy states, and tracked the active flag. For classId 1, items is the shown list, related is
 * allItems, extra the Level, handler the click callback and tracked the selection.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.group

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.app.AccountSession
import im.app.ui.media.AlbumListItems2
import im.app.ui.drive.DriveScreensLambda49
import im.app.ui.drive.DriveNodeRow
import im.app.ui.drive.Level
import im.app.ui.media.AlbumListItems3
import im.core.presentation.CardUi
import im.core.protocol.DriveNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GroupScreensKtLambda24 private constructor(
    private val classId: Int,
    private val items: Any?,
    private val flag: Boolean,
    private val handler: Any?,
    private val id: Long,
    private val related: Any?,
    private val extra: Any?,
    private val tracked: Any?,
) : (Any?) -> Unit {
    /**
     * Fixes classId 0, the text-submit branch.
     */
    constructor(
        state: MutableState<Any?>,
        flag: Boolean,
        session: AccountSession,
        id: Long,
        errorState: MutableState<Any?>,
        busyState: MutableState<Any?>,
        activeFlag: BooleanArray,
    ) : this(0, state, flag, session, id, errorState, busyState, activeFlag)

    /**
     * Argument order differs from field order here: allItems lands in related, level in extra, and
     * onClick in handler.
     */
    constructor(
        list: List<*>,
        allItems: List<*>,
        level: Level,
        onClick: (Any?) -> Unit,
        id: Long,
        flag: Boolean,
        selection: SnapshotStateList<*>,
    ) : this(1, list, flag, onClick, id, allItems, level, selection)

    /**
     * A wrong argument type throws ClassCastException: arg must be a String when classId is 0 and
     * a LazyListIntervalContent otherwise.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?) {
        when (classId) {
            0 -> {
                val text = arg as String
                (items as MutableState<Any?>).value = null
                val session = handler as AccountSession
                // flag, session, id and the submitted text go into the action; the error and busy
                // states and the active flag go to the runner call below.
                val busy = extra as MutableState<Boolean>
                busy.value = true
                session.scope.launch(Dispatchers.Main.immediate) {
                    runGroupAction(busy, tracked as BooleanArray, { session.renameGroup(flag, id, text) }, {}) { groupError(it, false) }
                }
            }

            else -> {
                val content = arg as LazyListIntervalContent
                val keyLambda = DriveScreensLambda49(10)
                val list = items as List<*>
                // The count is read once, so the interval is fixed to the list's size at this
                // moment.
                val size = list.size
                val key = AlbumListItems2(keyLambda, list, 7)
                val contentType = AlbumListItems3(list, 5)
                val picked = tracked as SnapshotStateList<*>
                val itemContent: @androidx.compose.runtime.Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit = { i ->
                    val n = list[i] as DriveNode
                    DriveNodeRow(n, if (n.isFolder) "" else CardUi.format(n.size), selected = if (flag && !n.isFolder) n in picked else null) { (handler as (Any?) -> Unit)(n) }
                }
                // Count, keys and content types derive from the same list, so keys follow row
                // indices; the renderer also receives allItems, level, the click callback, id,
                // flag and the selection list.
                content.items(size, key, contentType, itemContent)
            }
        }
    }
}
