/*
 * Shows one account destination screen, chosen by the integer fixed at construction, and passes it
 * the account session and callbacks built around the navigation controller. The navigation host
 * calls invoke for each composition with the current back stack entry. Branches that need route
 * arguments read them from that entry's Bundle. A missing string becomes empty text, and one
 * branch turns a comma-separated list into longs. Each callback is built inside a replace group
 * and kept in the composer's remembered slot. It is rebuilt only when the controller, the entry or
 * the account instance it depends on changes.
 */
package im.app

import android.net.Uri

import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import coil3.util.BitmapsKt
import coil3.util.LifecyclesKt

import im.app.call.CallStarterLambda4
import im.app.ui.assistant.AssistantUsageScreenKt
import im.app.ui.drive.DriveScreensKt
import im.app.ui.friends.FriendScreensKt
import im.app.ui.theme.Im
import im.core.jsapi.UrlGuard
import im.core.sync.FileHash

import java.util.ArrayList

import kotlin.io.CloseableKt
import kotlin.text.CharsKt
import kotlin.text.RegexKt
import kotlin.uuid.UuidKt

import okhttp3.RequestBody

/** Content of the account navigation destinations; [classId] selects which screen is shown. */
class AccountNavContentLambda(
    private val account: AccountSession,
    private val nav: NavHostController,
    private val classId: Int
) : Function3<NavBackStackEntry, Composer, Int, Unit> {

    /**
     * The suppression covers the casts of remembered values to function types, which cannot be
     * checked at runtime. Because classId is a val, one instance always takes the same branch.
     * Each composition therefore opens the same groups in the same order, and the composer needs
     * that to line up remembered slots by position.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(entry: NavBackStackEntry, composer: Composer, changed: Int) {
        // Values 0 to 27 each have their own case. Any other value, negatives included, falls to
        // the else branch, which shows the group join screen.
        when (classId) {
            // Two callbacks are cached here: the first depends on both the controller and the
            // entry, and the second only on the controller.
            0 -> {
                composer.startReplaceGroup(-1633490746)
                // Using or rather than || makes both changedInstance calls run every time, so each
                // one records its argument in its own slot. With short-circuiting, a changed
                // controller would skip the entry check and shift the slots that follow.
                val invalid = composer.changedInstance(nav) or composer.changedInstance(entry)
                // On the first composition rememberedValue returns Composer.Empty, so the callback
                // is created then. Later compositions reuse the stored object unless nav or entry
                // is a different instance from last time.
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavEntryLambda(nav, entry, 0)
                    // Storing the new object means the next recomposition with the same nav and
                    // entry gets this exact callback back instead of a fresh one.
                    composer.updateRememberedValue(value)
                }
                // Each endReplaceGroup closes the startReplaceGroup opened just above it, and
                // groups must never overlap. The second callback gets its own group so that its
                // slot is separate from the first one.
                composer.endReplaceGroup()
                // The slot only ever receives the AccountNavEntryLambda stored just above, and the
                // cast treats it as a no-argument function.
                val onBack = value as () -> Unit
                composer.startReplaceGroup(5004770)
                // This check depends on nav alone, so a new back stack entry keeps the cached
                // second callback.
                val invalid2 = composer.changedInstance(nav)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    // MainActivityLambda8 is later cast to a one-argument function, unlike the
                    // MainActivityLambda26 callbacks used elsewhere.
                    value2 = MainActivityLambda8(nav, 4)
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // The first callback goes in as the no-argument parameter and the second as the
                // one-argument parameter.
                RequestBody.WorkbenchAppsScreen(account, onBack, value2 as (Any?) -> Unit, composer, 0)
            }
            // This case has a single callback keyed only on the controller because nothing here
            // captures the entry.
            1 -> {
                composer.startReplaceGroup(5004770)
                // When nav is the same instance as last time and the slot is filled, the stored
                // MainActivityLambda26 is reused unchanged.
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = MainActivityLambda26(nav, 2)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                // Only the account and that one callback reach the quick phrases screen.
                AppGraph.QuickPhrasesScreen(account, onBack, composer, 0)
            }
            // The groups here come in the reverse order of case 0: the controller-only callback
            // first, then the one that also depends on the entry.
            2 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = MainActivityLambda26(nav, 1)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                composer.startReplaceGroup(-1633490746)
                // The entry dependency matters because AccountNavEntryLambda is constructed with
                // the entry. Navigating to a new entry for the same route rebuilds the callback
                // around it.
                val invalid2 = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    value2 = AccountNavEntryLambda(nav, entry, 1)
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // The meeting creation screen receives the no-argument callbacks in the order they
                // were built.
                CharsKt.MeetingCreateScreen(account, onBack, value2 as () -> Unit, composer, 0)
            }
            // The second callback here is keyed on the account rather than the controller. A new
            // AccountSession instance rebuilds only that one, and a new controller rebuilds only
            // the first.
            3 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = MainActivityLambda26(nav, 14)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                composer.startReplaceGroup(5004770)
                // AccountSessionLambda3 captures the account, so its cache check tracks the
                // account instance.
                val invalid2 = composer.changedInstance(account)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    value2 = AccountSessionLambda3(account, 11)
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // Both callbacks are passed as no-argument functions after the account.
                AssistantUsageScreenKt.AssistantUsageScreen(account, onBack, value2 as () -> Unit, composer, 0)
            }
            // This case follows the same pattern as case 3, with different constructor integers
            // and a different target screen.
            4 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = MainActivityLambda26(nav, 15)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                composer.startReplaceGroup(5004770)
                // Only a change of account instance invalidates this cached callback.
                val invalid2 = composer.changedInstance(account)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    value2 = AccountSessionLambda3(account, 12)
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                LifecyclesKt.AssistantAppsScreen(account, onBack, value2 as () -> Unit, composer, 0)
            }
            // Case 5 has the same shape as case 2: a controller-only callback, then one tied to
            // both the controller and the entry.
            5 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = MainActivityLambda26(nav, 10)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                composer.startReplaceGroup(-1633490746)
                val invalid2 = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    // The integer 2 sets this AccountNavEntryLambda apart from the ones built in
                    // cases 0 and 2.
                    value2 = AccountNavEntryLambda(nav, entry, 2)
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // Both cached callbacks go to the meeting join screen.
                CharsKt.MeetingJoinScreen(account, onBack, value2 as () -> Unit, composer, 0)
            }
            // This is the simplest shape: one controller-keyed callback, handed to the screen
            // without a named local.
            6 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = MainActivityLambda26(nav, 24)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The remembered value is cast inline to a no-argument function for the tags
                // screen.
                UrlGuard.AccountTagsScreen(account, value as () -> Unit, composer, 0)
            }
            // Case 7 is the first case that reads a route argument. That read happens outside any
            // group on every composition, so a changed argument is always picked up.
            7 -> {
                // The !! throws if the entry carries no arguments Bundle. Bundle.getLong returns 0
                // when the "id" key is absent.
                val folderId = entry.arguments!!.getLong("id")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = MainActivityLambda26(nav, 26)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The folder id is passed by value, so the screen sees whatever id the current
                // entry holds.
                DriveScreensKt.DriveFolderScreen(account, folderId, value as () -> Unit, composer, 0)
            }
            // Case 8 reads a string argument that selects the list variant.
            8 -> {
                val arguments = entry.arguments!!
                // Bundle.getString returns null for a missing "kind", and the elvis turns it into
                // an empty string so the screen always gets a non-null value.
                val kind = arguments.getString("kind") ?: ""
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = MainActivityLambda26(nav, 27)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The kind string and the cached callback go to the drive list screen.
                DriveScreensKt.DriveListScreen(account, kind, value as () -> Unit, composer, 0)
            }
            // Case 9 reads no arguments and needs only the controller-keyed callback.
            9 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = MainActivityLambda26(nav, 28)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                DriveScreensKt.DriveTransfersScreen(account, value as () -> Unit, composer, 0)
            }
            // Case 10 reads its long from the "space" key, not "id". If the key is missing,
            // getLong returns 0.
            10 -> {
                val spaceId = entry.arguments!!.getLong("space")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = MainActivityLambda26(nav, 29)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The space id is passed through unchanged.
                UuidKt.DriveTrashScreen(account, spaceId, value as () -> Unit, composer, 0)
            }
            // From this case on, the callbacks come from AccountNavLambda15, each built with its
            // own integer.
            11 -> {
                // The file id comes from "id" in the same way as the folder id in case 7.
                val fileId = entry.arguments!!.getLong("id")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda15(nav, 1)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                UuidKt.DriveVersionsScreen(account, fileId, value as () -> Unit, composer, 0)
            }
            // Case 12 has the same shape as case 11, but its callback integer and target screen
            // differ.
            12 -> {
                val fileId = entry.arguments!!.getLong("id")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda15(nav, 2)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                UuidKt.DriveChangesScreen(account, fileId, value as () -> Unit, composer, 0)
            }
            // Case 13 takes two longs from the same Bundle. The id is read with a fresh !! access
            // and the space with the local reference.
            13 -> {
                val fileId = entry.arguments!!.getLong("id")
                val arguments = entry.arguments!!
                // A missing "space" key gives 0, just as a missing "id" does.
                val spaceId = arguments.getLong("space")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda15(nav, 3)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The file id comes before the space id in the argument list.
                UuidKt.DriveAclScreen(account, fileId, spaceId, value as () -> Unit, composer, 0)
            }
            // Case 14 builds an id list from a comma-separated string. Blank or non-numeric parts
            // are dropped, and order and duplicates are kept.
            14 -> {
                val arguments = entry.arguments!!
                val mode = arguments.getString("mode") ?: ""
                // A missing "ids" becomes an empty string. Splitting that yields one empty part,
                // which fails to parse, so the list ends up empty.
                val csv = arguments.getString("ids") ?: ""
                val ids = ArrayList<Long>()
                // For example, "12, 5,,x,7" splits into "12", " 5", "", "x" and "7". The
                // toLongOrNull call rejects the space-prefixed part, the empty part and the
                // letter, which leaves [12, 7].
                for (part in csv.split(',')) {
                    // toLongOrNull also returns null for values beyond the Long range, so such
                    // parts are skipped silently instead of throwing.
                    val id = part.toLongOrNull()
                    if (id != null) {
                        ids.add(id)
                    }
                }
                // Missing "url" and "name" values also become empty strings.
                val url = arguments.getString("url") ?: ""
                val name = arguments.getString("name") ?: ""
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda15(nav, 4)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // A new list is built on every composition. It is passed together with the mode,
                // url and name strings.
                UuidKt.DrivePickFolderScreen(account, mode, ids, url, name, value as () -> Unit, composer, 0)
            }
            // Case 15 reads the "cid" long and defaults to 0 if the key is absent.
            15 -> {
                val cid = entry.arguments!!.getLong("cid")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda15(nav, 5)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                UuidKt.DrivePickFilesScreen(account, cid, value as () -> Unit, composer, 0)
            }
            // Case 16 is a plain case: no arguments and one controller-keyed AccountNavLambda15
            // callback.
            16 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda15(nav, 7)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                UrlGuard.NotificationSettingsScreen(account, value as () -> Unit, composer, 0)
            }
            // Case 17 has the same shape as case 16, with its own constructor integer.
            17 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda15(nav, 10)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                FriendScreensKt.MyQrScreen(account, value as () -> Unit, composer, 0)
            }
            // Case 18 is another argument-free case keyed only on the controller.
            18 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda15(nav, 12)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                CharsKt.WorkStatusScreen(account, value as () -> Unit, composer, 0)
            }
            // Case 19 follows the same shape as case 18.
            19 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda15(nav, 13)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                CloseableKt.ImIdScreen(account, value as () -> Unit, composer, 0)
            }
            // Case 20 reads the "gid" long, which is 0 if the key is absent.
            20 -> {
                val gid = entry.arguments!!.getLong("gid")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda15(nav, 20)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The gid goes between the account and the callback.
                FileHash.GroupNoticeScreen(account, gid, value as () -> Unit, composer, 0)
            }
            // Case 21 turns a string argument into a Uri and builds two callbacks from
            // AccountNavLambda7, both keyed only on the controller.
            21 -> {
                val arguments = entry.arguments!!
                val uriText = arguments.getString("uri")
                // The elvis hands Uri.parse an empty string when "uri" is missing, so a Uri object
                // is always produced.
                val uri = Uri.parse(uriText ?: "")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda7(nav, 3)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                // The second group repeats the controller check on its own slot, so each callback
                // keeps its own cached instance.
                composer.startReplaceGroup(5004770)
                val invalid2 = composer.changedInstance(nav)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    value2 = AccountNavLambda7(nav, 4)
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // The parsed Uri is passed between the account and the two callbacks.
                BitmapsKt.AvatarCropScreen(account, uri, onBack, value2 as () -> Unit, composer, 0)
            }
            // Case 22 reads two longs. Its callback depends on the entry as well as the
            // controller.
            22 -> {
                val uid = entry.arguments!!.getLong("uid")
                val arguments = entry.arguments!!
                // This case reads the department from "dept", while case 23 uses "deptId". Each
                // key defaults to 0 when absent.
                val deptId = arguments.getLong("dept")
                composer.startReplaceGroup(-1633490746)
                val invalid = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavEntryLambda(nav, entry, 9)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The uid and department id are passed in that order.
                CloseableKt.MemberFormScreen(account, uid, deptId, value as () -> Unit, composer, 0)
            }
            // Case 23 needs only the "deptId" long and an entry-aware callback.
            23 -> {
                val deptId = entry.arguments!!.getLong("deptId")
                composer.startReplaceGroup(-1633490746)
                val invalid = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavEntryLambda(nav, entry, 11)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The department id goes between the account and the callback.
                Im.DeptSettingsScreen(account, deptId, value as () -> Unit, composer, 0)
            }
            // Case 24 has no arguments and one controller-keyed AccountNavLambda7 callback.
            24 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda7(nav, 17)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                Im.JoinInvitesScreen(account, value as () -> Unit, composer, 0)
            }
            // Case 25 reads "uid" and builds an entry-aware callback with its own constructor
            // integer.
            25 -> {
                val uid = entry.arguments!!.getLong("uid")
                composer.startReplaceGroup(-1633490746)
                val invalid = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavEntryLambda(nav, entry, 12)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The uid is passed through unchanged.
                Im.AdminRoleScreen(account, uid, value as () -> Unit, composer, 0)
            }
            // In case 26 the entry-aware callback comes first and a one-argument
            // MainActivityLambda8 comes second, as in case 0 but with different integers.
            26 -> {
                composer.startReplaceGroup(-1633490746)
                val invalid = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavEntryLambda(nav, entry, 14)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                composer.startReplaceGroup(5004770)
                val invalid2 = composer.changedInstance(nav)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    value2 = MainActivityLambda8(nav, 9)
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // The second callback is cast to a one-argument function, as the screen's
                // parameter requires.
                UrlGuard.NearbyGroupScreen(account, onBack, value2 as (Any?) -> Unit, composer, 0)
            }
            // Case 27 reads a long "appId" and a string "code". A missing code becomes empty text.
            27 -> {
                val appId = entry.arguments!!.getLong("appId")
                val arguments = entry.arguments!!
                val code = arguments.getString("code") ?: ""
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavLambda7(nav, 27)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The app id, code and controller-keyed callback are passed in that order.
                RegexKt.WebLoginScreen(account, appId, code, value as () -> Unit, composer, 0)
            }
            else -> {
                // The fallback reads only "code" and builds two callbacks, both depending on the
                // controller and the entry.
                val arguments = entry.arguments!!
                val code = arguments.getString("code") ?: ""
                composer.startReplaceGroup(-1633490746)
                val invalid = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavEntryLambda(nav, entry, 17)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                // The second group repeats the combined check on its own slot.
                composer.startReplaceGroup(-1633490746)
                val invalid2 = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    // CallStarterLambda4 takes its integer first, then the controller and the
                    // entry, and is later cast to a one-argument function.
                    value2 = CallStarterLambda4(3, nav, entry)
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // The code goes before the callbacks here, while in case 27 it follows the app id.
                RegexKt.GroupJoinScreen(account, code, onBack, value2 as (Any?) -> Unit, composer, 0)
            }
        }
    }
}
