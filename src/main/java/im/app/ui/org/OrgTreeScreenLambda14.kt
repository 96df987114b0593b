/*
 * One class serves four unrelated one-argument callbacks, chosen by classId according to which
 * constructor built it. Cases 0 and 3 take a String, build a task from it and the stored values,
 * and hand that task to an AdminRunner or to profileRun. Cases 1 and 2 take a
 * LazyListIntervalContent and register one lazy item per list element. Key, content type and item
 * content are all built from the same list. Constructors reorder their arguments into the generic
 * fields, so every cast in invoke depends on that mapping.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.org

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.meeting.MeetingManager
import im.app.meeting.stripTiles
import im.app.ui.drive.DriveScreensLambda49
import im.app.ui.favorite.FavoriteRow
import im.app.ui.media.AlbumListItems
import im.app.ui.media.AlbumListItems2 as PickListItems
import im.app.ui.orgadmin.AdminRunner
import im.app.ui.profile.profileRun
import im.core.model.Favorite
import im.core.presentation.OrgIndex
import im.core.sync.createDeptStale
import kotlinx.coroutines.CoroutineScope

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
                val task: suspend () -> Unit = {
                    createDeptStale(
                        second as AccountSession, name, longValue, third as OrgIndex,
                        fourth as Set<Long>, fifth as MutableState<LongArray>
                    )
                }
                (first as AdminRunner).run(task)
            }
            1 -> {
                val content = arg as LazyListIntervalContent
                val list = first as ArrayList<*>
                // One small tile per tenant of the list; a tap pins that tenant through fifth.
                content.stripTiles(
                    list as List<Long>, second as MeetingManager, third as MeetingManager.Ui,
                    fourth as Map<Long, String>, longValue, fifth as (Long) -> Unit
                )
            }
            2 -> {
                val content = arg as LazyListIntervalContent
                val keyOf = DriveScreensLambda49(19)
                val list = first as List<*>
                val size = list.size
                val key = PickListItems(keyOf, list, 15)
                val contentType = AlbumListItems(list, 11)
                // longValue is the list's "now"; a chat record opens through second, any other
                // favorite's id goes to the detail state (third) and a long press to the menu
                // state (fourth).
                content.items(size, key, contentType) { i ->
                    val f = list[i] as Favorite
                    FavoriteRow(
                        f, longValue, f === list.last(), emptyList(), f.senderName,
                        { if (f.type == "chat_record") (second as (Long) -> Unit)(f.favoriteId) else (third as MutableState<Long?>).value = f.favoriteId },
                        { (fourth as MutableState<Favorite?>).value = f },
                    )
                }
            }
            else -> {
                val media = arg as String
                val upload: suspend () -> Unit = {
                    (first as suspend (Long, String) -> Unit)(longValue, media)
                }
                // The stored scope and the two states are passed together with the upload task
                // built from the chosen media string.
                profileRun(
                    third as CoroutineScope, fifth as MutableState<String?>, fourth as MutableState<Boolean>, block = upload
                )
            }
        }
        // Every case returns Unit, including the runner and upload paths.
        return Unit
    }
}
