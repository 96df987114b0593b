/*
 * Packs up to four captured values into one two-argument callback, and classId picks which action
 * invoke runs. Some constructors fix the id (9, 10, 12, 14) and reorder their arguments into the
 * first to fourth slots, while the two generic constructors take the id from the caller. For most
 * ids invoke treats p1 as the Compose composer and calls a composable with the stored values cast
 * back to their types. Id 12 writes snapshot states from the two arguments, and id 10 launches a
 * coroutine; in every case the casts must match the slot order the constructor used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import android.net.Uri

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner

import im.app.ui.avatar.AvatarCropScreen
import im.app.ui.calendar.MonthGrid
import im.app.ui.calendar.WeekPager
import im.app.ui.group.GroupJoinScreen

import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.app.media.MediaFiles
import im.app.meeting.InMeeting
import im.app.meeting.MeetingManager
import im.app.ui.announce.AnnouncementEntry
import im.app.ui.chat.HoldToTalkButton
import im.app.ui.chat.ZoomableImage
import im.app.ui.container.CameraScanner
import im.app.ui.container.ScanTorch
import im.app.ui.conversations.ConversationRow
import im.app.ui.conversations.ConversationRowItem
import im.app.ui.drive.runDriveShare
import im.app.ui.home.MeEntries
import im.app.ui.org.OrgTreeScreen
import im.app.ui.orgadmin.OrgAdminNav
import im.app.ui.report.ReportScreen
import im.app.ui.report.ReportTarget
import im.core.presentation.OrgSelection
import im.core.protocol.DriveNode

import java.time.LocalDate
import java.time.YearMonth
import java.util.HashMap

import kotlin.Function
import im.app.ui.announce.AnnouncementEntryRow
import im.app.ui.group.GroupJoinScreen

import kotlinx.coroutines.launch

/**
 * Shared two-argument callback; [classId] selects which captured call is made,
 * and the meaning of the captured values depends on it.
 */
class MeDrawerSyntheticLambda18 private constructor(
    @JvmField val classId: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
) : Function2<Any?, Any?, Any?> {

    /**
     * Fixes id 12 and stores the four states in the order given, which is the order branch 12
     * casts them back.
     */
    constructor(
        longState: MutableLongState,
        intState: MutableIntState,
        sourceState: MutableState<*>,
        targetState: MutableState<*>,
    ) : this(12, longState, intState, sourceState, targetState)

    /**
     * Fixes id 10 but swaps the first two parameters, so the selection state lands in first and
     * the session in second, where branch 10 reads them.
     */
    constructor(
        session: AccountSession,
        selectionState: MutableState<*>,
        node: DriveNode,
        onDone: () -> Unit,
    ) : this(10, selectionState, session, node, onDone)

    /**
     * The caller supplies the id; target goes to first and session to second, fitting the branches
     * that read the session from second.
     */
    constructor(
        session: AccountSession,
        target: Any?,
        extra: Any?,
        function: Function<*>,
        changed: Int,
        classId: Int,
    ) : this(classId, target, session, extra, function)

    /**
     * Fixes id 14 with onBack in first, session in second, nav in third and onOpen in fourth, the
     * slots branch 14 reads.
     */
    constructor(
        session: AccountSession,
        onBack: () -> Unit,
        onOpen: (Any?) -> Unit,
        nav: OrgAdminNav,
        changed: Int,
    ) : this(14, onBack, session, nav, onOpen)

    /**
     * Fixes id 9 with onAction in third and onOpen in fourth; branch 9 passes fourth before third,
     * so ConversationRowItem gets onOpen then onAction, as in this parameter list.
     */
    constructor(
        row: ConversationRow,
        session: AccountSession,
        onOpen: (Any?) -> Unit,
        onAction: (Any?) -> Unit,
        changed: Int,
    ) : this(9, row, session, onAction, onOpen)

    /**
     * Values are stored in the order passed under a caller-chosen id, so their types must fit the
     * casts in that id's branch.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        function: Function<*>,
        changed: Int,
        classId: Int,
    ) : this(classId, first, second, third, function)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Every branch except 10 and 12 uses p1 as the composer and ignores p2; a value of the
        // wrong type fails with a ClassCastException at its cast.
        when (classId) {
            14 -> {
                (::OrgTreeScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(second as AccountSession, first as () -> Unit, fourth as (Any?) -> Unit, third as OrgAdminNav, p1 as Composer, updateChangedFlags(1))
            }
            13 -> {
                (::StorageScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(first as ImApplication, second as AccountSession, third as () -> Unit, fourth as () -> Unit, p1 as Composer, updateChangedFlags(1))
            }
            12 -> {
                // Copies the reported position and index, then the pending value into the target state.
                val longValue = p1 as Long
                // p1 must be a Long and p2 an Int; the long and int states are written before the
                // target state.
                val intValue = p2 as Int
                (first as MutableLongState).longValue = longValue
                (second as MutableIntState).intValue = intValue
                // A null pending value is copied as null, and the source state is only read.
                val value = (third as MutableState<*>).value as String?
                (fourth as MutableState<Any?>).value = value
            }
            11 -> {
                (::GroupJoinScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(second as AccountSession, first as String?, third as () -> Unit, fourth as (Any?) -> Unit, p1 as Composer, updateChangedFlags(1))
            }
            10 -> {
                val intValue = p1 as Int
                val booleanValue = p2 as Boolean
                // A selection must be present: a null state value throws a NullPointerException
                // here, before any coroutine starts.
                val value = ((first as MutableState<*>).value as OrgSelection?)!!
                val session = second as AccountSession
                // The share work runs in the session's coroutine scope, so invoke returns without
                // waiting for it.
                session.scope.launch { runDriveShare(session, third as DriveNode, value, booleanValue, fourth as () -> Unit, intValue) }
            }
            9 -> {
                (::ConversationRowItem as (Any?, Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(first as ConversationRow, second as AccountSession, im.core.presentation.TimeFormatter(java.time.ZoneId.systemDefault()), fourth as (Any?) -> Unit, third as (Any?) -> Unit, p1 as Composer, updateChangedFlags(3073))
            }
            8 -> {
                (::CameraScanner as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(first as List<*>, second as ScanTorch, third as LifecycleOwner, fourth as (Any?) -> Unit, p1 as Composer, updateChangedFlags(49))
            }
            7 -> {
                (@androidx.compose.runtime.Composable { ZoomableImage(first as Modifier, second as () -> Unit, third as () -> Unit, fourth as @androidx.compose.runtime.Composable androidx.compose.foundation.layout.BoxScope.((Float, Float) -> Unit) -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(p1 as Composer, updateChangedFlags(3457))
            }
            6 -> {
                (::HoldToTalkButton as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(first as Modifier, second as (Any?, Any?) -> Unit, third as () -> Unit, fourth as () -> Unit, p1 as Composer, updateChangedFlags(1))
            }
            5 -> {
                (::MonthGrid as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(first as YearMonth, second as HashMap<*, *>, third as LocalDate, fourth as (Any?) -> Unit, p1 as Composer, updateChangedFlags(1))
            }
            4 -> {
                (::WeekPager as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(first as LocalDate, second as LocalDate, third as List<*>, fourth as (Any?) -> Unit, p1 as Composer, updateChangedFlags(1))
            }
            3 -> {
                (::AvatarCropScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(second as AccountSession, first as Uri, third as () -> Unit, fourth as () -> Unit, p1 as Composer, updateChangedFlags(1))
            }
            2 -> {
                (::AnnouncementEntryRow as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(first as AnnouncementEntry, second as String?, third as () -> Unit, fourth as () -> Unit, p1 as Composer, updateChangedFlags(1))
            }
            1 -> {
                (::InMeeting as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(second as AccountSession, first as MeetingManager.Ui, third as () -> Unit, fourth as (Any?) -> Unit, p1 as Composer, updateChangedFlags(1))
            }
            0 -> {
                (::DrawerBottom as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(first as ImApplication, second as AccountSession, third as MeEntries, fourth as (Any?) -> Unit, p1 as Composer, updateChangedFlags(1))
            }
            else -> {
                // Any classId outside 0 to 14 ends up here, so an unexpected id renders
                // ReportScreen instead of failing.
                (::ReportScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(second as AccountSession, first as MediaFiles, third as ReportTarget, fourth as () -> Unit, p1 as Composer, updateChangedFlags(1))
            }
        }
        return Unit
    }
}
