@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Holds the arguments for one of three screens and composes that screen when called with a
 * composer. Each constructor fixes classId and packs its screen-specific values into shared
 * fields. primary carries the application or, for the calendar screen, the dismiss callback.
 * secondary carries the select callback or the path. invoke casts primary and secondary back
 * according to classId, so the constructor used decides which casts succeed.
 */
package im.app.ui.chat

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.calendar.CalendarEventScreen

/** Invokes one of three screens with the arguments captured by the host. */
@Suppress("FunctionName", "LongParameterList")
internal class ViewerScreenInvoker : (Composer, Int) -> Unit {
    /**
     * 0 selects ImageViewerScreen, 1 CalendarEventScreen and 2 FindHistoryScreen; the value is set
     * only by the constructors.
     */
    private val classId: Int
    /**
     * primary and secondary are typed Any so one field can hold either an application, a callback
     * or a String; only classId tells invoke how to read them.
     */
    private val primary: Any
    private val session: AccountSession
    private val id: Long
    private val onBack: () -> Unit
    private val onOpen: (Long) -> Unit
    private val onAux: (Any?) -> Unit
    private val secondary: Any

    /** `(application, session, id, …)` → [ImageViewerScreen]. */
    constructor(
        application: ImApplication,
        session: AccountSession,
        id: Long,
        onBack: () -> Unit,
        onOpen: (Long) -> Unit,
        onAux: (Any?) -> Unit,
        onSelect: (Any?) -> Unit,
        reserved: Int
    ) {
        this.classId = 0
        this.primary = application
        this.session = session
        this.id = id
        this.onBack = onBack
        this.onOpen = onOpen
        this.onAux = onAux
        this.secondary = onSelect
    }

    /** `(application, session, id, path, …)` → [FindHistoryScreen]. */
    constructor(
        application: ImApplication,
        session: AccountSession,
        id: Long,
        path: String,
        onBack: () -> Unit,
        onOpen: (Long) -> Unit,
        onAux: (Any?) -> Unit,
        reserved: Int
    ) {
        // The numbering does not follow constructor order: this second constructor selects 2 and
        // the calendar one selects 1, matching the branches in invoke.
        this.classId = 2
        this.primary = application
        this.session = session
        this.id = id
        this.onBack = onBack
        this.onOpen = onOpen
        this.onAux = onAux
        this.secondary = path
    }

    /** Calendar event viewer: `(session, id, onBack, onOpen, onAux, onSelect, onDismiss)` → [CalendarEventScreen]. */
    constructor(
        session: AccountSession,
        id: Long,
        onBack: () -> Unit,
        onOpen: (Long) -> Unit,
        onAux: (Any?) -> Unit,
        onSelect: (Any?) -> Unit,
        onDismiss: (Any?) -> Unit,
        reserved: Int
    ) {
        this.classId = 1
        // No application is passed to this constructor, so primary holds onDismiss instead, and
        // branch 1 of invoke casts it back to a callback.
        this.primary = onDismiss
        this.session = session
        this.id = id
        this.onBack = onBack
        this.onOpen = onOpen
        this.onAux = onAux
        this.secondary = onSelect
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Composer, p2: Int) {
        when (classId) {
            // These casts check only that the value is a function, so a wrongly typed callback
            // would fail when it is called, not here. onOpen opens a profile by id, onAux a web
            // page and the selected callback a group.
            0 -> (::ImageViewerScreen as (ImApplication, AccountSession, Long, () -> Unit, (String) -> Unit, (String) -> Unit, (String) -> Unit, Composer, Int) -> Unit)(
                primary as ImApplication,
                session,
                id,
                onBack,
                { uid -> onOpen(uid.toLongOrNull() ?: 0L) },
                onAux,
                secondary as (Any?) -> Unit,
                p1,
                updateChangedFlags(1)
            )
            // Branch 1 is the only one that reads primary as a callback rather than an
            // ImApplication: edit, attendee user, chat and link in that order.
            1 -> (@androidx.compose.runtime.Composable { CalendarEventScreen(session,
                id,
                onBack,
                onOpen,
                onAux,
                secondary as (Any?) -> Unit,
                primary as (Any?) -> Unit,
                {}) } as (androidx.compose.runtime.Composer, Int) -> Unit)(p1, updateChangedFlags(1))
            // onAux leads to the kind and sender pages, onOpen to the picked message.
            else -> (::FindHistoryScreen as (ImApplication, AccountSession, Long, String, () -> Unit, (String) -> Unit, (Long) -> Unit, (Long) -> Unit, Composer, Int) -> Unit)(
                primary as ImApplication,
                session,
                id,
                secondary as String,
                onBack,
                onAux,
                onAux,
                onOpen,
                p1,
                updateChangedFlags(1)
            )
        }
    }
}
