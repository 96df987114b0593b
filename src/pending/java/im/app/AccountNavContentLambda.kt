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
import im.app.ui.components.Divider
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType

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
     * The suppression covers the casts to function types and to List<ChatMessage>, which erasure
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
                val pop1: (Long) -> Unit = remember(onOpenUser) { { userId -> onOpenUser(userId) } }
                val tapNav = go as TapNav
                // Both tab callbacks close over the same tapNav but call different methods,
                // openActiveTab here and tap below, and their order in the call must match the
                // screen's parameters.
                val pop2: (ImTab) -> Unit = remember(tapNav) { { tab -> tapNav.openActiveTab(tab) } }
                val pop3: (ImTab) -> Unit = remember(tapNav) { { tab -> tapNav.tap(tab) } }
                // The eight arguments are positional, so the four callbacks must stay in the order
                // back, open user, open active tab, tap.
                ImageListViewerScreen(
                    app as ImApplication,
                    account as AccountSession,
                    images as List<ChatMessage>,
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
                val pop1: (Long) -> Unit = remember(onOpenUser) { { userId -> onOpenUser(userId) } }
                val tapNav = go as TapNav
                val pop2: (ImTab) -> Unit = remember(tapNav) { { tab -> tapNav.openActiveTab(tab) } }
                val pop3: (ImTab) -> Unit = remember(tapNav) { { tab -> tapNav.tap(tab) } }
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
