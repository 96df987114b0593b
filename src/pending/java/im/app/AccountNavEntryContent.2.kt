/*
 * Builds the Compose content for four account navigation destinations. The class is a
 * three-argument function that the navigation graph calls with a back-stack entry, a composer and
 * a flags value. Each branch reads its route argument and wraps the held NavHostController,
 * openUser and TapNav in small callback objects. These are cached in composition slots and passed
 * to one screen composable. Callbacks are rebuilt only when their inputs change, so the screens
 * get the same instances across recompositions. The fields are set at construction and only read
 * afterwards.
 */
package im.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.sqlite.SingleChatInfoScreen
import im.app.ui.friends.AddFriendScreen
import kotlin.io.GroupSettingsScreen
import okhttp3.RequestBody

/** Content of the account nav destinations; [classId] picks add-friend, chat info, profile or group settings. */
class AccountNavEntryContent(
    private val account: AccountSession,
    private val nav: NavHostController,
    private val openUser: (Long) -> Unit,
    private val go: TapNav,
    private val classId: Int
) : (Any?, Any?, Any?) -> Any? {

    /**
     * Takes go before openUser and fixes classId at 3. That matches none of the 0, 1 and 2
     * branches, so every instance built this way renders the else branch with GroupSettingsScreen.
     */
    constructor(
        account: AccountSession,
        nav: NavHostController,
        go: TapNav,
        openUser: (Long) -> Unit
    ) : this(account, nav, openUser, go, 3)

    /**
     * Dispatches on classId after casting the entry and composer to NavBackStackEntry and
     * ComposerImpl; any other argument types throw ClassCastException. Each branch emits exactly
     * one screen into that composer.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(entryArg: Any?, composerArg: Any?, flagsArg: Any?): Any? {
        when (classId) {
            // Needs no route argument. It builds seven callbacks (one from the controller, one
            // from openUser and four from the same TapNav) and hands them to AddFriendScreen with
            // the account.
            0 -> {
                entryArg as NavBackStackEntry
                val composer = composerArg as ComposerImpl
                (flagsArg as Number).toInt()
                // Each startReplaceGroup/end(false) pair holds one cached callback, and the pairs
                // must stay balanced and in this order. rememberedValue reads slots by position,
                // so moving or inserting a block would hand a stored callback to the wrong
                // parameter on the next recomposition.
                composer.startReplaceGroup(5004770)
                val navController = this.nav
                val changedPopBackStack = composer.changedInstance(navController)
                var rememberedPopBackStack = composer.rememberedValue()
                val empty = Composer.Empty
                // On first composition the slot holds Composer.Empty, so a wrapper is created and
                // stored. Later passes reuse it unless changedInstance reports a different
                // controller object, in which case a new wrapper replaces the old one.
                if (changedPopBackStack || rememberedPopBackStack == empty) {
                    rememberedPopBackStack = PopBackStackLambda(navController, 2)
                    composer.updateRememberedValue(rememberedPopBackStack)
                }
                val popBackStack = rememberedPopBackStack as () -> Unit
                composer.end(false)
                composer.startReplaceGroup(5004770)
                // openUser is checked with changed, which compares by equality, while the
                // controller and TapNav use changedInstance, which compares by identity. A new but
                // equal openUser therefore keeps the old MainActivityLambda.
                val changedOpenUser = composer.changed(this.openUser)
                var rememberedOpenUser = composer.rememberedValue()
                if (changedOpenUser || rememberedOpenUser == empty) {
                    rememberedOpenUser = MainActivityLambda(this.openUser, 22)
                    composer.updateRememberedValue(rememberedOpenUser)
                }
                val openUserCallback =
                    rememberedOpenUser as (Long) -> Unit
                composer.end(false)
                // The next four blocks all wrap the same TapNav and differ only in the integer
                // given to AccountNav4Lambda (4 to 7). Each still needs its own slot so that the
                // four callbacks stay separate cached objects.
                composer.startReplaceGroup(5004770)
                val tap = this.go
                val changedTapNav = composer.changedInstance(tap)
                var rememberedTapNav = composer.rememberedValue()
                if (changedTapNav || rememberedTapNav == empty) {
                    rememberedTapNav = AccountNav4Lambda(tap, 4)
                    composer.updateRememberedValue(rememberedTapNav)
                }
                val tapNavCallback =
                    rememberedTapNav as () -> Unit
                composer.end(false)
                composer.startReplaceGroup(5004770)
                val changedTapNav2 = composer.changedInstance(tap)
                var rememberedTapNav2 = composer.rememberedValue()
                if (changedTapNav2 || rememberedTapNav2 == empty) {
                    rememberedTapNav2 = AccountNav4Lambda(tap, 5)
                    composer.updateRememberedValue(rememberedTapNav2)
                }
                val tapNavCallback2 =
                    rememberedTapNav2 as () -> Unit
                composer.end(false)
                composer.startReplaceGroup(5004770)
                val changedTapNav3 = composer.changedInstance(tap)
                var rememberedTapNav3 = composer.rememberedValue()
                if (changedTapNav3 || rememberedTapNav3 == empty) {
                    rememberedTapNav3 = AccountNav4Lambda(tap, 6)
                    composer.updateRememberedValue(rememberedTapNav3)
                }
                val tapNavCallback3 =
                    rememberedTapNav3 as () -> Unit
                composer.end(false)
                composer.startReplaceGroup(5004770)
                val changedTapNav4 = composer.changedInstance(tap)
                var rememberedTapNav4 = composer.rememberedValue()
                if (changedTapNav4 || rememberedTapNav4 == empty) {
                    rememberedTapNav4 = AccountNav4Lambda(tap, 7)
                    composer.updateRememberedValue(rememberedTapNav4)
                }
                val tapNavCallback4 =
                    rememberedTapNav4 as () -> Unit
                composer.end(false)
                // The trailing 0 passes no change information, so AddFriendScreen checks its
                // arguments itself.
                AddFriendScreen(
                    this.account,
                    popBackStack,
                    openUserCallback,
                    tapNavCallback,
                    tapNavCallback2,
                    tapNavCallback3,
                    tapNavCallback4,
                    composer,
                    0
                )
                // Unit is returned explicitly because the function type declares Any?.
                return Unit
            }

            1 -> {
                // Reads cid and uses it twice. For example, a route carrying cid 42 yields 42,
                // which is passed to SingleChatInfoScreen and also captured in the TapNav
                // callback.
                val entry = entryArg as NavBackStackEntry
                val composer = composerArg as ComposerImpl
                (flagsArg as Number).toInt()
                // Route argument; 0 when the entry carries no arguments
                val cid = entry.arguments?.getLong("cid") ?: 0L
                composer.startReplaceGroup(5004770)
                val navController = this.nav
                val changedPopBackStack = composer.changedInstance(navController)
                var rememberedPopBackStack = composer.rememberedValue()
                val empty = Composer.Empty
                if (changedPopBackStack || rememberedPopBackStack == empty) {
                    // The back callback here is an AccountNav15ControllerLambda, not a
                    // PopBackStackLambda. The branches that use it each pass their own integer:
                    // 18, 19, 21 and 22.
                    rememberedPopBackStack = AccountNav15ControllerLambda(navController, 18)
                    composer.updateRememberedValue(rememberedPopBackStack)
                }
                val popBackStack = rememberedPopBackStack as () -> Unit
                composer.end(false)
                composer.startReplaceGroup(5004770)
                val changedOpenUser = composer.changed(this.openUser)
                var rememberedOpenUser = composer.rememberedValue()
                if (changedOpenUser || rememberedOpenUser == empty) {
                    rememberedOpenUser = MainActivityLambda(this.openUser, 9)
                    composer.updateRememberedValue(rememberedOpenUser)
                }
                val openUserCallback =
                    rememberedOpenUser as (Long) -> Unit
                composer.end(false)
                // This callback captures cid as well as the TapNav, so it is rebuilt when either
                // changes. Say cid goes from 5 to 7 with the same TapNav: changed(cid) is true, so
                // AccountNav173Lambda(tap, 7, 0) replaces the stored callback, which had captured
                // 5.
                composer.startReplaceGroup(-1633490746)
                val tap = this.go
                val changedTapNav = composer.changedInstance(tap)
                // Each changed call occupies a slot of its own. Both checks therefore run before
                // being combined, and the slot order stays the same whatever either result is.
                val changedCid = composer.changed(cid) or changedTapNav
                var rememberedTapNav = composer.rememberedValue()
                if (changedCid || rememberedTapNav == empty) {
                    rememberedTapNav = AccountNav173Lambda(tap, cid, 0)
                    composer.updateRememberedValue(rememberedTapNav)
                }
                val tapNavCallback =
                    rememberedTapNav as () -> Unit
                composer.end(false)
                // The argument order follows SingleChatInfoScreen's signature: the flags 0 comes
                // first and the composer third, not last as for the other screens.
                SingleChatInfoScreen(
                    0,
                    cid,
                    composer,
                    this.account,
                    popBackStack,
                    tapNavCallback,
                    openUserCallback
                )
                return Unit
            }

            2 -> {
                // Reads userId and passes this.openUser to ProfileScreen directly, without
                // caching. The two Long-taking AccountNav15Lambda callbacks (15 and 16) capture no
                // route value, so they depend only on the TapNav's identity.
                val entry = entryArg as NavBackStackEntry
                val composer = composerArg as ComposerImpl
                (flagsArg as Number).toInt()
                // Route argument; 0 when the entry carries no arguments
                val userId = entry.arguments?.getLong("userId") ?: 0L
                composer.startReplaceGroup(5004770)
                val navController = this.nav
                val changedPopBackStack = composer.changedInstance(navController)
                var rememberedPopBackStack = composer.rememberedValue()
                val empty = Composer.Empty
                if (changedPopBackStack || rememberedPopBackStack == empty) {
                    rememberedPopBackStack = AccountNav15ControllerLambda(navController, 19)
                    composer.updateRememberedValue(rememberedPopBackStack)
                }
                val popBackStack = rememberedPopBackStack as () -> Unit
                composer.end(false)
                composer.startReplaceGroup(5004770)
                val tap = this.go
                val changedTapNav = composer.changedInstance(tap)
                var rememberedTapNav = composer.rememberedValue()
                if (changedTapNav || rememberedTapNav == empty) {
                    rememberedTapNav = AccountNav15Lambda(tap, 15)
                    composer.updateRememberedValue(rememberedTapNav)
                }
                val onUserTap =
                    rememberedTapNav as (Long) -> Unit
                composer.end(false)
                composer.startReplaceGroup(5004770)
                val changedTapNav2 = composer.changedInstance(tap)
                var rememberedTapNav2 = composer.rememberedValue()
                if (changedTapNav2 || rememberedTapNav2 == empty) {
                    rememberedTapNav2 = AccountNav15Lambda(tap, 16)
                    composer.updateRememberedValue(rememberedTapNav2)
                }
                val onStoryTap =
                    rememberedTapNav2 as (Long) -> Unit
                composer.end(false)
                RequestBody.ProfileScreen(
                    this.account,
                    userId,
                    popBackStack,
                    this.openUser,
                    onUserTap,
                    onStoryTap,
                    composer,
                    0
                )
                return Unit
            }

            else -> {
                // Every classId other than 0, 1 and 2 lands here, including the 3 set by the
                // secondary constructor. Ten callbacks are built before GroupSettingsScreen runs.
                val entry = entryArg as NavBackStackEntry
                val composer = composerArg as ComposerImpl
                (flagsArg as Number).toInt()
                // Route argument; 0 when the entry carries no arguments
                val gid = entry.arguments?.getLong("gid") ?: 0L
                composer.startReplaceGroup(5004770)
                val navController = this.nav
                val changedPopBackStack = composer.changedInstance(navController)
                var rememberedPopBackStack = composer.rememberedValue()
                val empty = Composer.Empty
                if (changedPopBackStack || rememberedPopBackStack == empty) {
                    rememberedPopBackStack = AccountNav15ControllerLambda(navController, 21)
                    composer.updateRememberedValue(rememberedPopBackStack)
                }
                val popBackStack = rememberedPopBackStack as () -> Unit
                composer.end(false)
                // Blocks keyed -1633490746 hold callbacks that capture gid, and they are rebuilt
                // when gid or the TapNav changes. Blocks keyed 5004770 depend on one input only.
                composer.startReplaceGroup(-1633490746)
                val tap = this.go
                val changedTapNav = composer.changedInstance(tap)
                val changedGid = composer.changed(gid) or changedTapNav
                var rememberedTapNav = composer.rememberedValue()
                if (changedGid || rememberedTapNav == empty) {
                    rememberedTapNav = AccountNav52Lambda(tap, gid, 1)
                    composer.updateRememberedValue(rememberedTapNav)
                }
                val onAddMembers =
                    rememberedTapNav as (Long) -> Unit
                composer.end(false)
                composer.startReplaceGroup(-1633490746)
                val changedTapNav2 = composer.changedInstance(tap)
                val changedGid2 = composer.changed(gid) or changedTapNav2
                var rememberedTapNav3 = composer.rememberedValue()
                if (changedGid2 || rememberedTapNav3 == empty) {
                    rememberedTapNav3 = AccountNav173Lambda(tap, gid, 1)
                    composer.updateRememberedValue(rememberedTapNav3)
                }
                val onFilesTap =
                    rememberedTapNav3 as () -> Unit
                composer.end(false)
                composer.startReplaceGroup(5004770)
                val changedOpenUser = composer.changed(this.openUser)
                var rememberedOpenUser = composer.rememberedValue()
                if (changedOpenUser || rememberedOpenUser == empty) {
                    rememberedOpenUser = MainActivityLambda(this.openUser, 10)
                    composer.updateRememberedValue(rememberedOpenUser)
                }
                val onOpenUser =
                    rememberedOpenUser as (Long) -> Unit
                composer.end(false)
                composer.startReplaceGroup(5004770)
                // A second controller callback gets its own slot with integer 22 instead of
                // reusing popBackStack. GroupSettingsScreen therefore receives two distinct
                // controller callbacks.
                val changedPopBackStack2 = composer.changedInstance(navController)
                var rememberedPopBackStack2 = composer.rememberedValue()
                if (changedPopBackStack2 || rememberedPopBackStack2 == empty) {
                    rememberedPopBackStack2 = AccountNav15ControllerLambda(navController, 22)
                    composer.updateRememberedValue(rememberedPopBackStack2)
                }
                val popBackStack2 = rememberedPopBackStack2 as () -> Unit
                composer.end(false)
                composer.startReplaceGroup(5004770)
                val changedTapNav4 = composer.changedInstance(tap)
                var rememberedTapNav4 = composer.rememberedValue()
                if (changedTapNav4 || rememberedTapNav4 == empty) {
                    rememberedTapNav4 = AccountNav15Lambda(tap, 17)
                    composer.updateRememberedValue(rememberedTapNav4)
                }
                val onUserTap =
                    rememberedTapNav4 as (Long) -> Unit
                composer.end(false)
                composer.startReplaceGroup(-1633490746)
                // Here changedInstance(tap) comes first, and the infix or still evaluates
                // changed(gid) when it is true. A short-circuiting || would skip that slot
                // whenever the TapNav changed, which would shift the slot that rememberedValue
                // reads next.
                val changedTapNav5 = composer.changedInstance(tap) or composer.changed(gid)
                var rememberedTapNav5 = composer.rememberedValue()
                if (changedTapNav5 || rememberedTapNav5 == empty) {
                    rememberedTapNav5 = AccountNav173Lambda(tap, gid, 2)
                    composer.updateRememberedValue(rememberedTapNav5)
                }
                val onLeaveTap =
                    rememberedTapNav5 as () -> Unit
                composer.end(false)
                composer.startReplaceGroup(-1633490746)
                val changedTapNav6 = composer.changedInstance(tap) or composer.changed(gid)
                var rememberedTapNav6 = composer.rememberedValue()
                if (changedTapNav6 || rememberedTapNav6 == empty) {
                    rememberedTapNav6 = AccountNav173Lambda(tap, gid, 3)
                    composer.updateRememberedValue(rememberedTapNav6)
                }
                val onSearchTap =
                    rememberedTapNav6 as () -> Unit
                composer.end(false)
                composer.startReplaceGroup(-1633490746)
                val changedTapNav7 = composer.changedInstance(tap) or composer.changed(gid)
                var rememberedTapNav7 = composer.rememberedValue()
                if (changedTapNav7 || rememberedTapNav7 == empty) {
                    rememberedTapNav7 = AccountNav173Lambda(tap, gid, 4)
                    composer.updateRememberedValue(rememberedTapNav7)
                }
                val onBlockTap =
                    rememberedTapNav7 as () -> Unit
                composer.end(false)
                composer.startReplaceGroup(-1633490746)
                val changedTapNav8 = composer.changedInstance(tap)
                val changedGid8 = composer.changed(gid) or changedTapNav8
                var rememberedTapNav8 = composer.rememberedValue()
                if (changedGid8 || rememberedTapNav8 == empty) {
                    rememberedTapNav8 = AccountNav173Lambda(tap, gid, 5)
                    composer.updateRememberedValue(rememberedTapNav8)
                }
                val onAiTap =
                    rememberedTapNav8 as () -> Unit
                composer.end(false)
                // Arguments are positional. Swapping two callbacks of the same type, such as the
                // several () -> Unit ones, still compiles but wires the wrong action into the
                // screen.
                GroupSettingsScreen(
                    this.account,
                    gid,
                    popBackStack,
                    onAddMembers,
                    onFilesTap,
                    onOpenUser,
                    popBackStack2,
                    onUserTap,
                    onLeaveTap,
                    onSearchTap,
                    onBlockTap,
                    onAiTap,
                    composer,
                    0
                )
                return Unit
            }
        }
    }
}
