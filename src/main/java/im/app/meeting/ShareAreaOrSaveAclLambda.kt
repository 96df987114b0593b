/*
 * Holds two two-argument callbacks in one class, reusing fields and casting them back per variant:
 * classId 0 renders the ShareArea composable, and classId 1 saves a drive access list. The save
 * merges the current grants with the selected users and departments and clears the error state. It
 * then calls FileService on the session scope and increments a counter state on success so readers
 * of that counter reload. The public constructors fix classId, so the casts in invoke match what
 * each one stored.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.meeting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession
import im.app.ui.drive.saveDriveAcl
import im.core.presentation.OrgSelection
import im.core.protocol.DriveAcl
import im.core.protocol.DriveGrant
import kotlinx.coroutines.launch

class ShareAreaOrSaveAclLambda private constructor(
    private val classId: Int,
    private val owner: Any,
    private val uiOrAclState: Any?,
    private val id: Long,
    private val mapOrState: Any?,
    private val extra: Long,
    private val flag: Boolean,
    private val functionOrSession: Any?,
    private val callbackOrState: Any?,
) : Function2<Any?, Any?, Unit> {
    /**
     * Meeting variant; the trailing Int is accepted but not stored.
     */
    constructor(
        manager: MeetingManager,
        ui: MeetingManager.Ui,
        id: Long,
        map: Map<Long, String?>,
        extra: Long,
        flag: Boolean,
        function: () -> Unit,
        function1: (Long?) -> Unit,
        i: Int,
    ) : this(0, manager, ui, id, map, extra, flag, function, function1)
    
    /**
     * ACL variant: the session goes into functionOrSession and the refresh counter into
     * callbackOrState.
     */
    constructor(
        selection: OrgSelection,
        state: MutableState<DriveAcl?>,
        state1: MutableState<Map<Long, String>?>,
        session: AccountSession,
        flag: Boolean,
        id: Long,
        extra: Long,
        state2: MutableIntState,
    ) : this(1, selection, state, id, state1, extra, flag, session, state2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(rawFirst: Any?, rawSecond: Any?) {
        when (classId) {
            0 -> (::ShareArea as (MeetingManager, MeetingManager.Ui, Long, Map<Long, String?>, Long, Boolean, () -> Unit, (Long?) -> Unit, Composer, Int) -> Unit)(
                owner as MeetingManager,
                uiOrAclState as MeetingManager.Ui,
                id,
                mapOrState as Map<Long, String?>,
                extra,
                flag,
                functionOrSession as () -> Unit,
                callbackOrState as (Long?) -> Unit,
                rawFirst as Composer,
                updateChangedFlags(14155777),
            )
            else -> {
                val selection = owner as OrgSelection
                val aclState = uiOrAclState as MutableState<DriveAcl?>
                val folder = id
                val aclErr = mapOrState as MutableState<Map<Long, String>?>
                val orgId = extra
                val scope = flag
                val session = functionOrSession as AccountSession
                val refreshAcl = callbackOrState as MutableIntState
                // The first argument is an Int that becomes the middle field of every new
                // DriveGrant; the second argument is ignored.
                val added = rawFirst as Int
                // Existing grants, overridden by the newly selected users (type 1) and departments (type 2).
                val merged = LinkedHashMap<Pair<Int, Long>, DriveGrant>()
                // Keys are (subjectType, subjectId), so a selected subject that already has a
                // grant replaces it instead of being duplicated, and LinkedHashMap keeps the
                // original order. Example: own grants for user 7 and dept 3 plus selected user 7
                // give two entries, with user 7's grant rebuilt using added.
                for (g in aclState.value?.own.orEmpty()) merged[g.subjectType to g.subjectId] = g
                for (u in selection.users) merged[1 to u.userId] = DriveGrant(1, u.userId, added)
                for (d in selection.depts) merged[2 to d.deptId] = DriveGrant(2, d.deptId, added)
                // The error state is cleared before the request; nothing in this branch sets it
                // again.
                aclErr.value = null
                // The payload list is built before launch, so the coroutine sends the grants as
                // merged at this moment.
                val payload = merged.values.toList()
                session.scope.launch {
                    // When flag is true, the space's members are saved under orgId; otherwise the
                    // node's ACL. A successful save bumps the counter so the ACL is fetched again.
                    saveDriveAcl(scope, session, orgId, payload, folder, refreshAcl)
                }
            }
        }
    }
}
