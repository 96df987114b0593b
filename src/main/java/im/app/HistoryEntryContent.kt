/*
 * Adds two destinations to a navigation graph: an in-chat search and a history screen picked by
 * its kind argument. Both read the chat id from the cid argument with a non-null assertion, so
 * these routes must always supply it. Every back action pops the back stack. Message and member
 * taps are handed to historyAt or the TapNav callbacks, so the caller decides where they lead.
 */
package im.app

import android.os.Bundle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import im.app.ui.chat.FindHistoryScreen
import im.app.ui.chat.HistoryDateScreen
import im.app.ui.chat.ChatHistoryPageContent
import im.app.ui.chat.HistoryMembersScreen
import im.core.presentation.HistoryCategory

// Chat id carried in the cid route argument.
private fun Bundle.cid(): Long = getLong("cid")

// Registers the in-chat history search and the history leaf screens.
internal fun NavGraphBuilder.historyLeafScreens(
    app: ImApplication,
    account: AccountSession,
    nav: NavHostController,
    historyAt: (Long, Long) -> Unit,
    go: TapNav,
) {
    // Search inside one chat's history; the optional q argument prefills the query.
    composable(NavRoute.Search, arguments = listOf(
        navArgument("kind") { type = NavType.StringType },
        navArgument("cid") { type = NavType.LongType },
    )) { e ->
        val cid = e.arguments!!.cid()
        // The q value is read but not declared in the arguments list; when it is absent it becomes
        // an empty string and the screen opens with no query.
        FindHistoryScreen(
            app, account,
            cid, e.arguments?.getString("q") ?: "",
            onBack = { nav.popBackStack() },
            openKind = ChatRouteOpener(go, cid), openSender = ChatRouteOpener2(go, cid), openAt = { msgId -> historyAt(cid, msgId) },
        )
    }
    // Here kind decides which screen is drawn and which callbacks its taps reach.
    composable(
        NavRoute.History,
        arguments = listOf(
            navArgument("kind")    { type = NavType.StringType },
            navArgument("cid")     { type = NavType.LongType },
        ),
    ) { entry ->
        val cid    = entry.arguments!!.cid()
        // The date, media and list screens share this callback, so a tap opens this chat's history
        // at that message.
        val onOpen: (Any) -> Unit = { msgId -> historyAt(cid, msgId as Long) }
        // A missing kind becomes the empty string, which matches no fixed name and falls through
        // to the category lookup.
        val kind   = entry.arguments?.getString("kind") ?: ""
        // Fixed names are tested first, so a HistoryCategory whose param is "date", "members" or
        // "media" never reaches HistoryListScreen. Members taps mention the member instead of
        // opening a message, and that screen gets account rather than app as send.
        when (kind) {
            "date" -> HistoryDateScreen(
                app, account, cid,
                onBack = { nav.popBackStack() },
                onSelect = onOpen,
            )
            "members" -> HistoryMembersScreen(
                account, cid,
                onBack = { nav.popBackStack() },
                openSender = ChatRouteOpener2(go, cid),
            )
            // Media and list pages carry forwarding and file preview, which ChatHistoryPageContent holds.
            "media" -> ChatHistoryPageContent(
                app, account, cid, kind,
                onBack = { nav.popBackStack() },
                openAt = { seq -> historyAt(cid, seq) },
                openSender = ChatRouteOpener2(go, cid),
                openImage = { localId -> go.open("image/$localId") },
                openWeb = { url -> go.open("web?url=${android.net.Uri.encode(url)}") },
            )
            // Any other kind names the HistoryCategory whose param matches it.
            else -> when (val cat = HistoryCategory.entries.firstOrNull { it.param == kind }) {
                // firstOrNull takes the first matching entry, so with duplicate params the earlier
                // category wins. With no match the destination stays blank and does not pop back.
                null -> { /* unknown kind renders nothing */ }
                else -> ChatHistoryPageContent(
                    app, account, cid, cat.param,
                    onBack = { nav.popBackStack() },
                    openAt = { seq -> historyAt(cid, seq) },
                    openSender = ChatRouteOpener2(go, cid),
                    openImage = { localId -> go.open("image/$localId") },
                    openWeb = { url -> go.open("web?url=${android.net.Uri.encode(url)}") },
                )
            }
        }
    }
}
