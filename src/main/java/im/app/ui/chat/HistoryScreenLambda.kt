@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Restart lambda shared by two history screens: classId 0 calls HistoryMediaScreen again and
 * classId 1 calls HistoryListScreen again. Each call gets the application, session, millis and
 * callbacks captured at construction. The eighth field carries whatever differs between the two
 * screens, either a fourth callback or a category, and invoke casts it back according to classId.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession
import im.app.ImApplication
import im.core.model.Message
import im.core.presentation.HistoryCategory

internal class HistoryScreenLambda : Function2<ComposerImpl, Int, Unit> {
    private val application: ImApplication
    private val session: AccountSession
    private val millis: Long
    private val onBack: Function0<Unit>
    private val onFirst: Function1<Any?, Unit>
    private val onSecond: Function1<Any?, Unit>
    private val onThird: Function1<Any, Unit>
    /**
     * Holds a Function1 when classId is 0 and a HistoryCategory when it is 1.
     */
    private val fourthOrCategory: Any?
    private val classId: Int

    private constructor(application: ImApplication, session: AccountSession, millis: Long, onBack: Function0<Unit>, onFirst: Function1<Any?, Unit>, onSecond: Function1<Any?, Unit>, onThird: Function1<Any, Unit>, fourthOrCategory: Any?, classId: Int) {
        this.application = application
        this.session = session
        this.millis = millis
        this.onBack = onBack
        this.onFirst = onFirst
        this.onSecond = onSecond
        this.onThird = onThird
        this.fourthOrCategory = fourthOrCategory
        this.classId = classId
    }
    
    /**
     * Builds the media-screen variant; onFourth becomes the eighth argument of HistoryMediaScreen.
     */
    public constructor(application: ImApplication, session: AccountSession, millis: Long, onBack: Function0<Unit>, onFirst: Function1<Any?, Unit>, onSecond: Function1<Any?, Unit>, onThird: Function1<Any, Unit>, onFourth: Function1<Any?, Unit>) : this((application), (session), (millis), (onBack), (onFirst), (onSecond), (onThird), (onFourth), (0))
    
    /**
     * The category comes before onBack here, matching HistoryListScreen, which takes it right
     * after millis.
     */
    public constructor(application: ImApplication, session: AccountSession, millis: Long, c: HistoryCategory, onBack: Function0<Unit>, onFirst: Function1<Any?, Unit>, onSecond: Function1<Any?, Unit>, onThird: Function1<Any, Unit>) : this((application), (session), (millis), (onBack), (onFirst), (onSecond), (onThird), (c), (1))

    override fun invoke(p0: ComposerImpl, p1: Int) {
        when (classId) {
            0 -> {
                val composer = p0
                (::HistoryMediaScreen as (ImApplication, AccountSession, Long, () -> Unit, (Message) -> Unit, (Message) -> Unit, (Any) -> Unit, (Message) -> Unit, Composer, Int) -> Unit)(application, session, millis, onBack, onFirst, onSecond, onThird, fourthOrCategory as Function1<Any?, Unit>, composer, updateChangedFlags(1))
            }
            else -> {
                val composer = p0
                // Any classId other than 0 lands here, but only the category constructor sets a
                // non-zero value.
                (::HistoryListScreen as (ImApplication, AccountSession, Long, HistoryCategory, () -> Unit, (Message) -> Unit, (String) -> Unit, (Any) -> Unit, Composer, Int) -> Unit)(application, session, millis, fourthOrCategory as HistoryCategory, onBack, onFirst, onSecond, onThird, composer, updateChangedFlags(1))
            }
        }
    }
}
