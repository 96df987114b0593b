/*
 * Wraps one of three composable calls as a Compose restart function that takes a Composer and an
 * Int. Each public constructor fixes classId and stores its arguments in the shared untyped
 * fields. invoke later reads classId and casts those fields back to the types that constructor
 * took. The casts hold only because the primary constructor is private.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package im.app.ui.friends

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.updateChangedFlags
import im.app.ui.container.MemberRow
import im.app.ui.profile.ProfileScreen
import im.app.AccountSession
import im.core.jsapi.OrgMemberChoice.Options
import im.core.model.User
import im.core.presentation.OrgSelection

// Shared restart lambda: classId selects PersonRow, MemberRow or ProfileScreen.
@Suppress("UNCHECKED_CAST")
class FriendScreensLambda1 private constructor(
    val classId: Int,
    val subject: Any?,
    val second: Long,
    val onClick: Function0<Unit>,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
) : Function2<Composer, Int, Unit> {

    /**
     * Sets classId 2, which invoke reaches through its else branch; the tag argument is not
     * stored.
     */
    constructor(
        session: AccountSession,
        second: Long,
        onClick: Function0<Unit>,
        third: Function1<*, *>,
        fourth: Function1<*, *>,
        fifth: Function1<*, *>,
        tag: Int,
    ) : this(2, session, second, onClick, third, fourth, fifth)

    constructor(
        user: User,
        second: Long,
        third: String,
        fourth: String,
        onClick: Function0<Unit>,
        fifth: ComposableLambdaImpl,
        tag: Int,
    ) : this(0, user, second, onClick, third, fourth, fifth)

    constructor(
        user: User,
        third: String,
        fourth: Options,
        fifth: OrgSelection,
        second: Long,
        onClick: Function0<Unit>,
        tag: Int,
    ) : this(1, user, second, onClick, third, fourth, fifth)

    /**
     * The Int argument is not read, and the changed flags come only from the fixed constant in
     * each branch. A Composer that is not a ComposerImpl makes the cast throw ClassCastException.
     */
    override fun invoke(composer: Composer, arg: Int) {
        when (classId) {
            0 -> {
                composer as ComposerImpl
                val changed = updateChangedFlags(196609)
                // subject goes in as the User, and third and fourth fill the two String parameters
                // in the order the constructor took them.
                (@Composable { PersonRow((subject as User), second, (third as String), (fourth as String), onClick, { (fifth as ComposableLambdaImpl).invoke(currentComposer, 1) }) } as (Composer, Int) -> Unit)(composer, changed)
            }
            1 -> {
                composer as ComposerImpl
                val changed = updateChangedFlags(1)
                (@Composable { MemberRow((subject as User), (third as String), (fourth as Options), (fifth as OrgSelection), second, onClick) } as (Composer, Int) -> Unit)(composer, changed)
            }
            else -> {
                composer as ComposerImpl
                val changed = updateChangedFlags(1)
                (@Composable { ProfileScreen((subject as AccountSession), second, onClick, (third as Function1<Long, Unit>), (fourth as Function1<String, Unit>), (fifth as Function1<Long, Unit>), {}) } as (Composer, Int) -> Unit)(composer, changed)
            }
        }
    }
}
