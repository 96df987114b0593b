/*
 * Acts as a composable lambda that draws one of several screens with captured arguments. Up to
 * five arguments sit in the untyped slots s0–s4, and kind picks the screen. Three typed
 * constructors fix kind to 7, 4 or 2, while the two generic ones take kind from classId and must
 * pair it with arguments whose types match that branch's casts. invoke passes the composer along
 * with a fixed changed value; the changed numbers given to the constructors aren't kept.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.scan

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import im.app.meeting.TextResultRow
import im.app.ui.calendar.MonthPager
import im.app.ui.pclogin.QrLoginScreen
import im.data.network.AssistantApi
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.assistant.AssistantMemoryChangesPage
import im.app.ui.assistant.TaskCard
import im.app.ui.friends.NewFriendsScreen
import im.app.ui.me.feedback.FeedbackSubmitScreen
import im.core.model.Message
import im.core.presentation.CertPhoto
import im.core.presentation.CertSlot
import im.core.protocol.AssistantTask
import im.data.network.AuthApi
import im.data.network.QrLoginDevice
import java.time.LocalDate

// Recomposes one of several screens with its captured arguments; kind selects the screen.
internal class QrLoginPageContent : (Composer, Int) -> Unit {
    /**
     * Kind 7 reaches the else branch, which reads application from s1 and session from s0, so they
     * are stored crossed here.
     */
    constructor(
        application: ImApplication,
        session: AccountSession,
        action: () -> Unit,
        secondAction: () -> Unit,
        callback: (Any?) -> Unit,
        changed: Int,
    ) {
        kind = 7
        s1 = application
        s0 = session
        s3 = action
        s2 = secondAction
        s4 = callback
    }

    /**
     * Kind 4: text goes to s2 and secondText to s1; invoke reads s0, s2, s1, s4, s3, so
     * TextResultRow gets them in the order given here.
     */
    constructor(
        message: Message,
        text: String,
        secondText: String,
        thirdText: String,
        action: () -> Unit,
        changed: Int,
    ) {
        kind = 4
        s0 = message
        s2 = text
        s1 = secondText
        s4 = thirdText
        s3 = action
    }

    /**
     * Kind 2: TaskCard reads s0, s1, s3, s2, s4, giving back task, callback, action, secondAction,
     * thirdAction.
     */
    constructor(
        task: AssistantTask,
        callback: (Any?) -> Unit,
        action: () -> Unit,
        secondAction: () -> Unit,
        thirdAction: () -> Unit,
        changed: Int,
    ) {
        kind = 2
        s0 = task
        s1 = callback
        s3 = action
        s2 = secondAction
        s4 = thirdAction
    }

    /**
     * Fills slots in argument order with function in s3; this fits kind 0 (QrLoginScreen: session,
     * api, code, callback, device), kind 3 (two dates, a list, two callbacks) and kind 6 (slot,
     * photo, modifier, two callbacks).
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        function: Function<*>,
        fourth: Any?,
        changed: Int,
        classId: Int,
    ) {
        kind = classId
        s0 = first
        s1 = second
        s2 = third
        s3 = function
        s4 = fourth
    }

    /**
     * Puts first in s0, action in s3, function in s1, callback in s2 and secondAction in s4, which
     * fits kind 1 (s0 a SendChain) and kind 5 (s0 an AccountSession).
     */
    constructor(
        first: Any?,
        action: () -> Unit,
        function: Function<*>,
        callback: (Any?) -> Unit,
        secondAction: () -> Unit,
        changed: Int,
        classId: Int,
    ) {
        kind = classId
        s0 = first
        s3 = action
        s1 = function
        s2 = callback
        s4 = secondAction
    }

    /**
     * Values 0–6 pick a named screen; every other value, 7 included, shows FeedbackSubmitScreen.
     */
    private var kind: Int
    private var s0: Any? = null
    private var s1: Any? = null
    private var s2: Any? = null
    private var s3: Any? = null
    private var s4: Any? = null

    /**
     * The changed argument is not read; each branch passes a constant through
     * updateChangedFlags, 24625 for kind 1 and 1 for the rest.
     */
    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> (::QrLoginScreen as (AccountSession, AuthApi, String, () -> Unit, QrLoginDevice?, Composer, Int) -> Unit)(
                s0 as AccountSession,
                s1 as AuthApi,
                s2 as String,
                s3 as () -> Unit,
                s4 as QrLoginDevice?,
                composer,
                updateChangedFlags(1),
            )
            1 -> (::AssistantMemoryChangesPage as (AssistantApi, () -> Unit, () -> Unit, (Long) -> Unit, () -> Unit, Composer, Int) -> Unit)(
                s0 as AssistantApi,
                s3 as () -> Unit,
                s1 as () -> Unit,
                s2 as (Long) -> Unit,
                s4 as () -> Unit,
                composer,
                updateChangedFlags(24625),
            )
            2 -> (::TaskCard as (AssistantTask, (Boolean) -> Unit, () -> Unit, () -> Unit, () -> Unit, Composer, Int) -> Unit)(
                s0 as AssistantTask,
                s1 as (Boolean) -> Unit,
                s3 as () -> Unit,
                s2 as () -> Unit,
                s4 as () -> Unit,
                composer,
                updateChangedFlags(1),
            )
            3 -> (::MonthPager as (LocalDate, LocalDate, List<*>, (Any?) -> Unit, (Any?) -> Unit, Composer, Int) -> Unit)(
                s0 as LocalDate,
                s1 as LocalDate,
                s2 as List<*>,
                s3 as (Any?) -> Unit,
                s4 as (Any?) -> Unit,
                composer,
                updateChangedFlags(1),
            )
            4 -> (::TextResultRow as (Message, String, String, String, () -> Unit, Composer, Int) -> Unit)(
                s0 as Message,
                s2 as String,
                s1 as String,
                s4 as String,
                s3 as () -> Unit,
                composer,
                updateChangedFlags(1),
            )
            5 -> (::NewFriendsScreen as (AccountSession, () -> Unit, (String) -> Unit, (String) -> Unit, () -> Unit, Composer, Int) -> Unit)(
                s0 as AccountSession,
                s3 as () -> Unit,
                s1 as (String) -> Unit,
                s2 as (String) -> Unit,
                s4 as () -> Unit,
                composer,
                updateChangedFlags(1),
            )
            6 -> (::PhotoTile as (CertSlot, CertPhoto, Modifier, () -> Unit, () -> Unit, Composer, Int) -> Unit)(
                s0 as CertSlot,
                s1 as CertPhoto,
                s2 as Modifier,
                s3 as () -> Unit,
                s4 as () -> Unit,
                composer,
                updateChangedFlags(1),
            )
            else -> (::FeedbackSubmitScreen as (ImApplication, AccountSession, () -> Unit, () -> Unit, (String) -> Unit, Composer, Int) -> Unit)(
                s1 as ImApplication,
                s0 as AccountSession,
                s3 as () -> Unit,
                s2 as () -> Unit,
                s4 as (String) -> Unit,
                composer,
                updateChangedFlags(1),
            )
        }
    }
}
