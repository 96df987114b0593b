/*
 * Re-runs one of ten screens or rows, chosen by classId, each taking one object, a Long, a second
 * object and a handler captured at construction. Both constructors fill the same four fields and
 * differ only in parameter order and in typing handler as a function. invoke casts each field to
 * what the chosen branch needs, so the caller must pair classId with matching values or the casts
 * throw. Every branch passes fixed changed flags, and ids 9 and above all reach the web login
 * screen.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags


import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.app.media.MediaFiles
import im.app.ui.home.MeEntries
import im.app.ui.media.AlbumList
import im.app.ui.media.AudioPage
import im.app.ui.orgadmin.OrgAdminNav
import im.core.model.CalendarEvent
import im.core.model.LoginSession
import im.core.model.User
import im.app.ui.calendar.EventRow

import java.io.File
import java.time.LocalDate
import java.time.ZoneId

import im.app.ui.orgadmin.MemberManageScreen
import im.app.ui.group.GroupQrScreen
import im.app.ui.pclogin.WebLoginScreen
import im.app.ui.assistant.AssistantMemoryScreen

// Recomposition callback shared by several composables; classId picks which one is re-invoked.
class MeDrawerLambda10 : Function2<Any?, Any?, Unit> {
    /**
     * Values 0 to 8 select a specific branch; any other value falls to the else branch.
     */
    val classId: Int
    /**
     * The main argument of each branch, such as a user, account session, file or list of albums.
     */
    val subject: Any?
    val longValue: Long
    /**
     * Its type depends on the branch: a date, a zone, a map, a string, a callback or a session.
     */
    val detail: Any?
    val handler: Any?

    constructor(subject: Any?, longValue: Long, detail: Any?, handler: Any?, changed: Int, classId: Int) {
        this.classId = classId
        this.subject = subject
        this.longValue = longValue
        this.detail = detail
        this.handler = handler
    }

    /**
     * Fills the same fields as the first constructor, but handler must be a no-argument callback
     * here. That fits every branch except 0, 7 and 8.
     */
    constructor(subject: Any?, detail: Any?, longValue: Long, handler: Function0<Unit>, changed: Int, classId: Int) {
        this.classId = classId
        this.subject = subject
        this.detail = detail
        this.longValue = longValue
        this.handler = handler
    }

    /**
     * p1 is cast to the composer, and p2 must be an Int whose value is ignored.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (classId) {
        0 -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            // The handler is cast to a one-argument Boolean callback, so this id needs the first
            // constructor.
            (::DrawerHeader as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                subject as User,
                longValue,
                detail as MeEntries,
                handler as Function1<Boolean, Unit>,
                composer,
                updateChangedFlags(0b1)
            )
        }
        1 -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            // The memory screen of this generation also takes the open-session callback; this
            // branch gives it none.
            (::AssistantMemoryScreen as (Any?, Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                subject as AccountSession,
                longValue,
                detail as Function0<Unit>,
                handler as Function0<Unit>,
                { _: Long? -> },
                composer,
                updateChangedFlags(0b1)
            )
        }
        2 -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            // Passes detail before longValue, unlike most branches.
            (::EventRow as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                subject as CalendarEvent,
                detail as LocalDate,
                longValue,
                handler as Function0<Unit>,
                composer,
                updateChangedFlags(0b1)
            )
        }
        3 -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            (::GroupQrScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                subject as AccountSession,
                longValue,
                detail as MediaFiles,
                handler as Function0<Unit>,
                composer,
                updateChangedFlags(0b1)
            )
        }
        4 -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            (::DeviceRow as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                subject as LoginSession,
                longValue,
                detail as ZoneId,
                handler as Function0<Unit>,
                composer,
                updateChangedFlags(0b1)
            )
        }
        5 -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            // Here subject is the application and detail is the session, the reverse of the
            // session-first branches.
            (::ConversationFilesScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                subject as ImApplication,
                detail as AccountSession,
                longValue,
                handler as Function0<Unit>,
                composer,
                updateChangedFlags(0b1)
            )
        }
        6 -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            // This is the only branch with extra bits in its flags: 0b110000000001 is 3073, which
            // is bit 0 plus bits 10 and 11.
            (::AudioPage as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                subject as File,
                detail as String,
                longValue,
                handler as Function0<Unit>,
                composer,
                updateChangedFlags(0b110000000001)
            )
        }
        7 -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            // The handler must accept the Album that was picked, so this id also needs the first
            // constructor.
            (::AlbumList as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                subject as List<*>,
                longValue,
                detail as Map<*, *>,
                handler as Function1<*, Unit>,
                composer,
                updateChangedFlags(0b1)
            )
        }
        8 -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            // Here handler is a navigation object rather than a callback, and the callback sits in
            // detail instead.
            (::MemberManageScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                subject as AccountSession,
                longValue,
                detail as Function0<Unit>,
                handler as OrgAdminNav,
                composer,
                updateChangedFlags(0b1)
            )
        }
        else -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            // Reached by any id above 8, which requires detail to hold a String.
            (::WebLoginScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                subject as AccountSession,
                longValue,
                detail as String,
                handler as Function0<Unit>,
                composer,
                updateChangedFlags(0b1)
            )
        }
        }
    }
}
