@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Serves two unrelated jobs, chosen by the constructor used. The first constructor (classId 0)
 * captures arguments for a later composable call to ControlBar (ViewerVideo.kt). The second (classId
 * 1) turns an Int chosen by the user into an updated grant list and saves it in the background.
 * Both constructors pack their values into the same positional fields, so invoke reads startA,
 * startB and slot3 to slot6 by position and casts them back.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.MutableState


import kotlin.Unit
import kotlin.collections.emptyList

import kotlinx.coroutines.launch

internal class ViewerVideoLambda10 private constructor(
    private val classId: Int,
    private val enabled: Boolean,
    private val startA: Long,
    private val startB: Long,
    private val slot3: Any?,
    private val slot4: Any?,
    private val slot5: Any?,
    private val slot6: Any?
) : (Any?, Any?) -> Any? {
    /**
     * Slots follow argument order, so reactions lands in slot5, which invoke passes as onSend, and
     * channelName in slot6; isDm is not stored.
     */
    constructor(
        enabled: Boolean,
        d: Long,
        markRead: Long,
        typingState: () -> Unit,
        onSend: (Float) -> Unit,
        reactions: (Float) -> Unit,
        channelName: androidx.compose.ui.Modifier,
        isDm: Int
    ) : this(0, enabled, d, markRead, typingState, onSend, reactions, channelName)

    constructor(
        st: androidx.compose.runtime.MutableState<im.core.protocol.DriveAcl?>,
        g: im.core.protocol.DriveGrant,
        s: im.app.AccountSession,
        d1: Boolean,
        fileId: Long,
        teamName: Long,
        tick: androidx.compose.runtime.MutableIntState
    ) : this(1, d1, fileId, teamName, st, g, s, tick)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> {
                val composer = p1 as androidx.compose.runtime.ComposerImpl
                val updateChangedFlags = updateChangedFlags(1)
                val onSend = slot5 as (Float) -> Unit
                val reactions = slot6 as androidx.compose.ui.Modifier
                (::ControlBar as (Boolean, Long, Long, () -> Unit, (Float) -> Unit, (Float) -> Unit, androidx.compose.ui.Modifier, Composer, Int) -> Unit)(
                    enabled,
                    startA,
                    startB,
                    slot3 as () -> Unit,
                    slot4 as (Float) -> Unit,
                    onSend,
                    reactions,
                    composer, updateChangedFlags
                )
                Unit
            }
            else -> run {
                // p1 is the new level, which becomes the fourth DriveGrant argument; p2 is not
                // read.
                val list = (p1 as Int)
                val existing = (slot3 as MutableState<*>).value as im.core.protocol.DriveAcl?
                val current = existing?.own ?: emptyList<im.core.protocol.DriveGrant>()
                val target = slot4 as im.core.protocol.DriveGrant
                // Replace the permission level of the grant matching the edited subject
                val next = current.map { grant ->
                    if (grant.subjectType == target.subjectType
                        && grant.subjectId == target.subjectId
                    ) {
                        // For example, own [(user 7, level 1), (team 3, level 1)] with target user
                        // 7 and p1 = 2 gives [(user 7, level 2), (team 3, level 1)]. With no match
                        // the list is saved unchanged, and a null ACL saves an empty list.
                        im.core.protocol.DriveGrant(grant.subjectType, grant.subjectId, list, grant.grantedBy)
                    } else grant
                }
                val session = slot5 as im.app.AccountSession
                val tick = slot6 as androidx.compose.runtime.MutableIntState
                // The new list is built before launch, so the save uses the ACL as it stood when
                // invoke ran, and invoke returns Unit without waiting for the save.
                session.scope.launch {
                    im.app.ui.drive.saveDriveAcl(
                        enabled,
                        session,
                        startA,
                        next,
                        startB,
                        tick
                    )
                }
                Unit
            }
        }
    }
}
