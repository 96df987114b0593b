/*
 * Serves two unrelated callbacks from one class, chosen by the constructor used and stored as
 * classId. The untyped fields are cast back in invoke, so what each one holds depends on classId.
 * For classId 0, items is the dialog state, handler the session, related and extra the error and
 * busy states, and tracked the active flag. For classId 1, items is the shown list, related is
 * allItems, extra the Level, handler the click callback and tracked the selection.
 */
package im.app.ui.group

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.app.AccountSession
import im.app.ui.container.`PickerSheetsKt$PickList$lambda$7$lambda$6$$inlined$items$default$2`
import im.app.ui.drive.`DriveScreensKt$$ExternalSyntheticLambda49`
import im.app.ui.drive.`DriveScreensKt$DriveListScreen$2$3$invoke$lambda$5$lambda$4$$inlined$items$default$4`
import im.app.ui.drive.Level
import im.app.ui.media.`MediaPickerKt$AlbumList$lambda$164$lambda$163$$inlined$items$default$3`
import kotlin.io.CloseableKt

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
                val action = `GroupScreensKt$GroupSettingsScreen$17$1$1`(flag, session, id, text, null)
                CloseableKt.`GroupSettingsScreen$run$default`(
                    session,
                    related as MutableState<Any?>,
                    extra as MutableState<Any?>,
                    tracked as BooleanArray,
                    action,
                    null,
                    96,
                )
            }

            else -> {
                val content = arg as LazyListIntervalContent
                val keyLambda = `DriveScreensKt$$ExternalSyntheticLambda49`(10)
                val list = items as List<*>
                // The count is read once, so the interval is fixed to the list's size at this
                // moment.
                val size = list.size
                val key = `PickerSheetsKt$PickList$lambda$7$lambda$6$$inlined$items$default$2`(keyLambda, list, 7)
                val contentType = `MediaPickerKt$AlbumList$lambda$164$lambda$163$$inlined$items$default$3`(list, 5)
                val itemContent = `DriveScreensKt$DriveListScreen$2$3$invoke$lambda$5$lambda$4$$inlined$items$default$4`(
                    list,
                    related as List<*>,
                    extra as Level,
                    handler as (Any?) -> Unit,
                    id,
                    flag,
                    tracked as SnapshotStateList<*>,
                )
                // Count, keys and content types derive from the same list, so keys follow row
                // indices; the renderer also receives allItems, level, the click callback, id,
                // flag and the selection list.
                content.items(size, key, contentType, ComposableLambdaImpl(-632812321, itemContent, true))
            }
        }
    }
}
