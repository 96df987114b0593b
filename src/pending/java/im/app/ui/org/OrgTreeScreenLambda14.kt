/*
 * One class serves four unrelated one-argument callbacks, chosen by classId according to which
 * constructor built it. Cases 0 and 3 take a String, build a task from it and the stored values,
 * and hand that task to an AdminRunner or to RequestBody.`ProfileScreen$run`. Cases 1 and 2 take a
 * LazyListIntervalContent and register one lazy item per list element. Key, content type and item
 * content are all built from the same list. Constructors reorder their arguments into the generic
 * fields, so every cast in invoke depends on that mapping.
 */
package im.app.ui.org

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.layout.`RootMeasurePolicy$measure$4`
import im.app.AccountSession
import im.app.RoutesLambda0
import im.app.meeting.MeetingManager
import im.app.meeting.MeetingStripItems
import im.app.ui.container.PickListItems
import im.app.ui.drive.DriveScreensLambda49
import im.app.ui.favorite.FavoritesItems
import im.app.ui.media.AlbumListItems
import im.app.ui.orgadmin.AdminRunner
import im.app.wechat.WeChatLambda1
import im.core.presentation.OrgIndex
import im.core.sync.SyncEngineHideLocal
import im.core.sync.SyncEngineLoadOlderStale
import kotlinx.coroutines.CoroutineScope
import okhttp3.RequestBody

@Suppress("UNCHECKED_CAST")
class OrgTreeScreenLambda14 private constructor(
    val classId: Int,
    val first: Any?,
    val second: Any?,
    val longValue: Long,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
) : Function1<Any?, Any?> {

    constructor(
        runner: AdminRunner,
        session: AccountSession,
        id: Long,
        index: OrgIndex,
        set: Set<*>,
        state: MutableState<*>,
    ) : this(0, runner, session, id, index, set, state)

    /**
     * The mapping is list→first, manager→second, ui→third, map→fourth, callback→fifth, and case 1
     * casts them back in that order.
     */
    constructor(
        list: ArrayList<*>,
        manager: MeetingManager,
        ui: MeetingManager.Ui,
        map: Map<*, *>,
        id: Long,
        callback: Function1<*, *>,
    ) : this(1, list, manager, id, ui, map, callback)

    /**
     * The mapping is list→first, callback→second, state1→third, state2→fourth, state→fifth. Case 2
     * passes fifth, third and fourth to FavoritesItems, which is state, state1, state2 in declared
     * order.
     */
    constructor(
        list: List<*>,
        id: Long,
        callback: Function1<*, *>,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
    ) : this(2, list, callback, id, state1, state2, state)

    /**
     * The mapping is callback→first, session→second, scope→third, state1→fourth, state→fifth. Case
     * 3 passes fifth before fourth, so state comes before state1 in that call.
     */
    constructor(
        callback: Function3<*, *, *, *>,
        session: AccountSession,
        id: Long,
        scope: CoroutineScope,
        state: MutableState<*>,
        state1: MutableState<*>,
    ) : this(3, callback, session, id, scope, state1, state)

    override fun invoke(arg: Any?): Any? {
        when (classId) {
            0 -> {
                val name = arg as String
                // Each call builds a new task from the entered name plus the stored session, id,
                // index, set and state, and the task is executed only through the stored
                // AdminRunner.
                val task = SyncEngineLoadOlderStale(
                    second as AccountSession, name, longValue, third as OrgIndex,
                    fourth as Set<*>, fifth as MutableState<*>, null
                )
                (first as AdminRunner).run(task)
            }
            1 -> {
                val content = arg as LazyListIntervalContent
                val keyOf = RoutesLambda0(23)
                val list = first as ArrayList<*>
                val size = list.size
                // Key and content type are built from the same list object whose size was just
                // read, so all three stay aligned as long as the list is not changed before items
                // uses them.
                val key = `RootMeasurePolicy$measure$4`(keyOf, list)
                val contentType = `RootMeasurePolicy$measure$4`(list, 7)
                val itemContent = MeetingStripItems(
                    list, second as MeetingManager, third as MeetingManager.Ui,
                    fourth as Map<*, *>, longValue, fifth as Function1<*, *>
                )
                // The item content is wrapped in a ComposableLambdaImpl with a fixed numeric key,
                // the same key case 2 uses.
                content.items(size, key, contentType, ComposableLambdaImpl(-632812321, itemContent, true))
            }
            2 -> {
                val content = arg as LazyListIntervalContent
                val keyOf = DriveScreensLambda49(19)
                val list = first as List<*>
                val size = list.size
                val key = PickListItems(keyOf, list, 15)
                val contentType = AlbumListItems(list, 11)
                // The list is passed in two argument slots, and longValue sits between them.
                val itemContent = FavoritesItems(
                    list, longValue, list, second as Function1<*, *>,
                    fifth as MutableState<*>, third as MutableState<*>, fourth as MutableState<*>
                )
                content.items(size, key, contentType, ComposableLambdaImpl(-632812321, itemContent, true))
            }
            else -> {
                val media = arg as String
                val handler = WeChatLambda1(24)
                val upload = SyncEngineHideLocal(
                    first as Function3<*, *, *, *>, second as AccountSession, longValue, media, null
                )
                // The stored scope and the two states are passed together with a fresh handler and
                // the upload task built from the chosen media string.
                RequestBody.`ProfileScreen$run`(
                    third as CoroutineScope, fifth as MutableState<*>, fourth as MutableState<*>, handler, upload
                )
            }
        }
        // Every case returns Unit, including the runner and upload paths.
        return Unit
    }
}
