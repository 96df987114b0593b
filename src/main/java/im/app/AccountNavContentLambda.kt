/*
 * Renders one of three pieces of UI from eight untyped captured values, with classId choosing the
 * branch and fixing how each value is cast. Branches 0 and 1 build navigation destinations: they
 * read a start position from an argument bundle, wrap the back, open-user and tab callbacks in
 * remembered lambdas, and pass everything to a viewer screen. Any other classId draws a
 * fixed-width dialog card whose title, body, button labels and click handlers all come from the
 * same fields. Every field must hold the type its branch casts it to, or invoke throws
 * ClassCastException.
 */
package im.app

import android.net.Uri
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.app.ui.chat.ChatRecordRef
import im.app.ui.chat.ChatRecordViewerScreen
import im.app.ui.chat.ImageListViewerScreen
import im.core.presentation.ViewerImage
import im.app.ui.components.Divider
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import androidx.compose.runtime.Composer
import im.app.ui.assistant.AssistantAppsScreen
import im.app.ui.assistant.AssistantUsageScreen
import im.app.ui.avatar.AvatarCropScreen
import im.app.ui.chat.QuickPhrasesScreen
import im.app.ui.drive.DriveAclScreen
import im.app.ui.drive.DriveChangesScreen
import im.app.ui.drive.DriveFolderScreen
import im.app.ui.drive.DriveListScreen
import im.app.ui.drive.DrivePickFilesScreen
import im.app.ui.drive.DrivePickFolderScreen
import im.app.ui.drive.DriveTransfersScreen
import im.app.ui.drive.DriveTrashScreen
import im.app.ui.drive.DriveVersionsScreen
import im.app.ui.friends.MyQrScreen
import im.app.ui.group.GroupJoinScreen
import im.app.ui.group.GroupNoticeScreen
import im.app.ui.group.NearbyGroupScreen
import im.app.ui.me.AccountTagsScreen
import im.app.ui.me.ImIdScreen
import im.app.ui.me.NotificationSettingsScreen
import im.app.ui.me.WorkStatusScreen
import im.app.ui.meeting.MeetingCreateScreen
import im.app.ui.meeting.MeetingJoinScreen
import im.app.ui.orgadmin.AdminRoleScreen
import im.app.ui.orgadmin.DeptSettingsScreen
import im.app.ui.orgadmin.JoinInvitesScreen
import im.app.ui.orgadmin.MemberFormScreen
import im.app.ui.pclogin.WebLoginScreen
import im.app.ui.workbench.WorkbenchAppsScreen
import java.util.ArrayList

// One content block shared by several call sites; the captured values mean different things per classId.
class AccountNavContentLambda(
    private val app: Any?,
    private val account: Any?,
    private val images: Any?,
    private val entry: Any?,
    private val nav: Any?,
    private val openUser: Any?,
    private val go: Any?,
    private val classId: Int
) {

    /**
     * The suppression covers the casts to function types and to List<ViewerImage>, which erasure
     * makes unchecked; a wrongly typed lambda fails only when it is called, not at the cast.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // Only 0 and 1 pick viewer screens; every other value, negative ones included, falls
        // through to the dialog card.
        when (classId) {
            // Image list viewer destination
            0 -> {
                // The !! throws if the back stack entry carries no arguments; a bundle without
                // "start" yields 0, so the viewer opens at the first image.
                val start = (entry as NavBackStackEntry).arguments!!.getInt("start")
                val navController = nav as NavHostController
                // Keying remember on the controller keeps one lambda instance across
                // recompositions, so the screen sees stable parameters; a new controller produces
                // a new lambda.
                val pop0: () -> Unit = remember(navController) { { navController.popBackStack() } }
                val onOpenUser = openUser as (Long) -> Unit
                val pop1: (String) -> Unit = remember(onOpenUser) { { userId -> onOpenUser(userId.toLongOrNull() ?: 0L) } }
                val tapNav = go as TapNav
                // Both link callbacks close over the same tapNav, web links first and group
                // links second, in the screen's parameter order.
                val pop2: (String) -> Unit = remember(tapNav) { { url -> tapNav.open("web?url=${Uri.encode(url)}") } }
                val pop3: (String) -> Unit = remember(tapNav) { { gid -> tapNav.open("group-join/$gid") } }
                // The eight arguments are positional, so the four callbacks must stay in the order
                // back, open user, open web, open group.
                ImageListViewerScreen(
                    app as ImApplication,
                    account as AccountSession,
                    images as List<ViewerImage>,
                    start,
                    pop0,
                    pop1,
                    pop2,
                    pop3
                )
            }

            // Chat record viewer destination
            1 -> {
                // In this branch entry is already a Bundle rather than a back stack entry, so no
                // !! is needed; a missing "index" key gives 0.
                val index = (entry as Bundle).getInt("index")
                val navController = nav as NavHostController
                val pop0: () -> Unit = remember(navController) { { navController.popBackStack() } }
                val onOpenUser = openUser as (Long) -> Unit
                val pop1: (String) -> Unit = remember(onOpenUser) { { userId -> onOpenUser(userId.toLongOrNull() ?: 0L) } }
                val tapNav = go as TapNav
                val pop2: (String) -> Unit = remember(tapNav) { { url -> tapNav.open("web?url=${Uri.encode(url)}") } }
                val pop3: (String) -> Unit = remember(tapNav) { { gid -> tapNav.open("group-join/$gid") } }
                // Here images must hold a ChatRecordRef, not a message list.
                ChatRecordViewerScreen(
                    app as ImApplication,
                    account as AccountSession,
                    images as ChatRecordRef,
                    index,
                    pop0,
                    pop1,
                    pop2,
                    pop3
                )
            }

            // Dialog card: title, scrollable body, and two buttons side by side
            else -> {
                // In the dialog, app holds the palette, account the title, images the body,
                // openUser and go the two labels, and entry and nav the two click handlers.
                val colors = app as ImColors
                val textStyle2 = ImType.panel
                // clip runs before background so the surface colour is painted inside the rounded
                // corners.
                Column(
                    modifier = Modifier
                        .width(300.dp)
                        .clip(RoundedCornerShape(ImRadius.card))
                        .background(colors.surface)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 22.dp, top = 24.dp, end = 22.dp, bottom = 20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = account as String,
                            color = colors.text,
                            textAlign = TextAlign.Center,
                            style = ImType.head
                        )
                        // heightIn(max = 360.dp) comes before verticalScroll, so a long body is
                        // bounded to 360dp and scrolls inside it instead of growing the card.
                        Text(
                            text = images as AnnotatedString,
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .heightIn(max = 360.dp)
                                .verticalScroll(rememberScrollState()),
                            color = colors.text2,
                            style = textStyle2.copy(fontWeight = FontWeight.Normal, lineHeight = 22.sp)
                        )
                    }
                    Divider()
                    // IntrinsicSize.Min sizes the row to its tallest label, with at least 48dp,
                    // which lets the fillMaxHeight boxes and the 1dp separator stretch to the same
                    // height.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .height(IntrinsicSize.Min)
                    ) {
                        // The left button runs entry and shows the openUser label in the secondary
                        // text colour.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable(onClick = entry as () -> Unit),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = openUser as String,
                                color = colors.text2,
                                style = textStyle2
                            )
                        }
                        // The 1dp box is the vertical line between the two buttons, filled with
                        // the border colour.
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .fillMaxHeight()
                                .background(colors.border)
                        )
                        // The right button runs nav and shows the go label in bold with the
                        // primary text colour.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable(onClick = nav as () -> Unit),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = go as String,
                                color = colors.text,
                                style = textStyle2.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows one account destination screen, chosen by the integer fixed at construction, and passes it
 * the account session and callbacks built around the navigation controller. The navigation host
 * calls invoke for each composition with the current back stack entry. Branches that need route
 * arguments read them from that entry's Bundle. A missing string becomes empty text, and one
 * branch turns a comma-separated list into longs. Each callback is built inside a replace group
 * and kept in the composer's remembered slot. It is rebuilt only when the controller, the entry or
 * the account instance it depends on changes.
 */
/** Content of the account navigation destinations; [classId] selects which screen is shown. */
class AccountNavDestinationContent(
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
                    value = PopBackStackIfCurrent(nav, entry)
                    // Storing the new object means the next recomposition with the same nav and
                    // entry gets this exact callback back instead of a fresh one.
                    composer.updateRememberedValue(value)
                }
                // Each endReplaceGroup closes the startReplaceGroup opened just above it, and
                // groups must never overlap. The second callback gets its own group so that its
                // slot is separate from the first one.
                composer.endReplaceGroup()
                // The slot only ever receives the PopBackStackIfCurrent stored just above, and the
                // cast treats it as a no-argument function.
                val onBack = value as () -> Unit
                composer.startReplaceGroup(5004770)
                // This check depends on nav alone, so a new back stack entry keeps the cached
                // second callback.
                val invalid2 = composer.changedInstance(nav)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    // A one-argument callback, unlike the back callbacks used elsewhere.
                    value2 = { appId: Long -> nav.navigateToApp(appId) }
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // The first callback goes in as the no-argument parameter and the second as the
                // one-argument parameter.
                (::WorkbenchAppsScreen as (AccountSession, () -> Unit, (Long) -> Unit, Composer, Int) -> Unit)(account, onBack, value2 as (Long) -> Unit, composer, 0)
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
                    value = AccountNavPopBackLambda(nav, 2)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                // Only the account and that one callback reach the quick phrases screen.
                (::QuickPhrasesScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(account, onBack, composer, 0)
            }
            // The groups here come in the reverse order of case 0: the controller-only callback
            // first, then the one that also depends on the entry.
            2 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 1)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                composer.startReplaceGroup(-1633490746)
                // The entry dependency matters because PopBackStackIfCurrent is constructed with
                // the entry. Navigating to a new entry for the same route rebuilds the callback
                // around it.
                val invalid2 = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    value2 = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // The meeting creation screen receives the no-argument callbacks in the order they
                // were built.
                (::MeetingCreateScreen as (AccountSession, () -> Unit, () -> Unit, Composer, Int) -> Unit)(account, onBack, value2 as () -> Unit, composer, 0)
            }
            // The second callback here is keyed on the account rather than the controller. A new
            // AccountSession instance rebuilds only that one, and a new controller rebuilds only
            // the first.
            3 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 14)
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
                (::AssistantUsageScreen as (AccountSession?, () -> Unit, () -> Unit, Composer, Int) -> Unit)(account, onBack, value2 as () -> Unit, composer, 0)
            }
            // This case follows the same pattern as case 3, with different constructor integers
            // and a different target screen.
            4 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 15)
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
                (::AssistantAppsScreen as (AccountSession, () -> Unit, () -> Unit, Composer, Int) -> Unit)(account, onBack, value2 as () -> Unit, composer, 0)
            }
            // Case 5 has the same shape as case 2: a controller-only callback, then one tied to
            // both the controller and the entry.
            5 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 10)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                composer.startReplaceGroup(-1633490746)
                val invalid2 = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    value2 = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // Both cached callbacks go to the meeting join screen.
                (::MeetingJoinScreen as (AccountSession, () -> Unit, () -> Unit, Composer, Int) -> Unit)(account, onBack, value2 as () -> Unit, composer, 0)
            }
            // This is the simplest shape: one controller-keyed callback, handed to the screen
            // without a named local.
            6 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 24)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The remembered value is cast inline to a no-argument function for the tags
                // screen.
                (::AccountTagsScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(account, value as () -> Unit, composer, 0)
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
                    value = AccountNavPopBackLambda(nav, 26)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The folder id is passed by value, so the screen sees whatever id the current
                // entry holds.
                (::DriveFolderScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(account, folderId, value as () -> Unit, composer, 0)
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
                    value = AccountNavPopBackLambda(nav, 27)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The kind string and the cached callback go to the drive list screen.
                (::DriveListScreen as (AccountSession, String, () -> Unit, Composer, Int) -> Unit)(account, kind, value as () -> Unit, composer, 0)
            }
            // Case 9 reads no arguments and needs only the controller-keyed callback.
            9 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 28)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                (::DriveTransfersScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(account, value as () -> Unit, composer, 0)
            }
            // Case 10 reads its long from the "space" key, not "id". If the key is missing,
            // getLong returns 0.
            10 -> {
                val spaceId = entry.arguments!!.getLong("space")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 29)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The space id is passed through unchanged.
                (::DriveTrashScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(account, spaceId, value as () -> Unit, composer, 0)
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
                    value = AccountNavPopBackLambda(nav, 1)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                (::DriveVersionsScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(account, fileId, value as () -> Unit, composer, 0)
            }
            // Case 12 has the same shape as case 11, but its callback integer and target screen
            // differ.
            12 -> {
                val fileId = entry.arguments!!.getLong("id")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 2)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                (::DriveChangesScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(account, fileId, value as () -> Unit, composer, 0)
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
                    value = AccountNavPopBackLambda(nav, 3)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The file id comes before the space id in the argument list.
                (::DriveAclScreen as (AccountSession, Long, Long, () -> Unit, Composer, Int) -> Unit)(account, fileId, spaceId, value as () -> Unit, composer, 0)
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
                    value = AccountNavPopBackLambda(nav, 4)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // A new list is built on every composition. It is passed together with the mode,
                // url and name strings.
                (::DrivePickFolderScreen as (AccountSession, String, ArrayList<Long>, String, String, () -> Unit, Composer, Int) -> Unit)(account, mode, ids, url, name, value as () -> Unit, composer, 0)
            }
            // Case 15 reads the "cid" long and defaults to 0 if the key is absent.
            15 -> {
                val cid = entry.arguments!!.getLong("cid")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 5)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                (::DrivePickFilesScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(account, cid, value as () -> Unit, composer, 0)
            }
            // Case 16 is a plain case: no arguments and one controller-keyed AccountNavLambda15
            // callback.
            16 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 7)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                (::NotificationSettingsScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(account, value as () -> Unit, composer, 0)
            }
            // Case 17 has the same shape as case 16, with its own constructor integer.
            17 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 10)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                (::MyQrScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(account, value as () -> Unit, composer, 0)
            }
            // Case 18 is another argument-free case keyed only on the controller.
            18 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 12)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                (::WorkStatusScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(account, value as () -> Unit, composer, 0)
            }
            // Case 19 follows the same shape as case 18.
            19 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 13)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                (::ImIdScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(account, value as () -> Unit, composer, 0)
            }
            // Case 20 reads the "gid" long, which is 0 if the key is absent.
            20 -> {
                val gid = entry.arguments!!.getLong("gid")
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 20)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The gid goes between the account and the callback.
                (::GroupNoticeScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(account, gid, value as () -> Unit, composer, 0)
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
                    value = AccountNavPopBackLambda(nav, 3)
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
                    value2 = AccountNavPopBackLambda(nav, 4)
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // The parsed Uri is passed between the account and the two callbacks.
                (::AvatarCropScreen as (AccountSession, Uri, () -> Unit, () -> Unit, Composer, Int) -> Unit)(account, uri, onBack, value2 as () -> Unit, composer, 0)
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
                    value = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The uid and department id are passed in that order.
                (::MemberFormScreen as (AccountSession, Long, Long, () -> Unit, Composer, Int) -> Unit)(account, uid, deptId, value as () -> Unit, composer, 0)
            }
            // Case 23 needs only the "deptId" long and an entry-aware callback.
            23 -> {
                val deptId = entry.arguments!!.getLong("deptId")
                composer.startReplaceGroup(-1633490746)
                val invalid = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The department id goes between the account and the callback.
                (::DeptSettingsScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(account, deptId, value as () -> Unit, composer, 0)
            }
            // Case 24 has no arguments and one controller-keyed AccountNavLambda7 callback.
            24 -> {
                composer.startReplaceGroup(5004770)
                val invalid = composer.changedInstance(nav)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = AccountNavPopBackLambda(nav, 17)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                (::JoinInvitesScreen as (AccountSession, () -> Unit, Composer, Int) -> Unit)(account, value as () -> Unit, composer, 0)
            }
            // Case 25 reads "uid" and builds an entry-aware callback with its own constructor
            // integer.
            25 -> {
                val uid = entry.arguments!!.getLong("uid")
                composer.startReplaceGroup(-1633490746)
                val invalid = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The uid is passed through unchanged.
                (::AdminRoleScreen as (AccountSession, Long, () -> Unit, Composer, Int) -> Unit)(account, uid, value as () -> Unit, composer, 0)
            }
            // In case 26 the entry-aware callback comes first and a one-argument chat opener
            // comes second, as in case 0.
            26 -> {
                composer.startReplaceGroup(-1633490746)
                val invalid = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    value = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                composer.startReplaceGroup(5004770)
                val invalid2 = composer.changedInstance(nav)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    value2 = { cid: String -> nav.popBackStack(); nav.navigate("chat/$cid") }
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // The second callback is cast to a one-argument function, as the screen's
                // parameter requires.
                (::NearbyGroupScreen as (AccountSession, () -> Unit, (String) -> Unit, Composer, Int) -> Unit)(account, onBack, value2 as (String) -> Unit, composer, 0)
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
                    value = AccountNavPopBackLambda(nav, 27)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                // The app id, code and controller-keyed callback are passed in that order.
                (::WebLoginScreen as (AccountSession, Long, String, () -> Unit, Composer, Int) -> Unit)(account, appId, code, value as () -> Unit, composer, 0)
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
                    value = PopBackStackIfCurrent(nav, entry)
                    composer.updateRememberedValue(value)
                }
                composer.endReplaceGroup()
                val onBack = value as () -> Unit
                // The second group repeats the combined check on its own slot.
                composer.startReplaceGroup(-1633490746)
                val invalid2 = composer.changedInstance(nav) or composer.changedInstance(entry)
                var value2 = composer.rememberedValue()
                if (invalid2 || value2 == Composer.Empty) {
                    value2 = { cid: String -> nav.popBackStack(); nav.navigate("chat/$cid") }
                    composer.updateRememberedValue(value2)
                }
                composer.endReplaceGroup()
                // The code goes before the callbacks here, while in case 27 it follows the app id.
                (::GroupJoinScreen as (AccountSession, String, () -> Unit, (String) -> Unit, Composer, Int) -> Unit)(account, code, onBack, value2 as (String) -> Unit, composer, 0)
            }
        }
    }
}
