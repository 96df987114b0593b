/*
 * Bundles many small Compose content bodies behind one function object. invoke(composer, changed)
 * switches on classId and treats app and account as that body's two captured inputs, casting each
 * to the type the chosen body expects. Every branch has the same shape: it skips when the caller
 * reports nothing changed and the composer allows skipping, and otherwise emits UI. Click handlers
 * are cached in the composition's slot table so one instance survives recompositions. Some
 * branches build box, column or row layout nodes by hand between startReusableNode and endNode.
 * The app/account pair must match classId, or the first cast throws ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(InternalComposeApi::class)

package im.app

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.draw.clip
import androidx.compose.ui.node.ComposeUiNode

import im.app.ui.container.GifDecoderExternalLambda0

import com.jk.im.R

import im.app.call.CallFloatCard
import im.app.call.SessionComposeHost
import im.app.call.hubText
import im.app.call.CallManager
import im.app.meeting.MeetingBoard
import im.app.meeting.MeetingManager
import im.app.ui.assistant.AssistantViewModel
import im.app.ui.calendar.CalendarEditViewModel
import im.app.ui.calendar.InfoBody
import im.app.ui.chat.BackWithCount
import im.app.ui.components.Avatar
import im.app.ui.components.CheckCircle
import im.app.ui.components.IconButton48
import im.app.ui.components.ImIcon
import im.app.ui.components.ImTag
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.SecondaryButton
import im.app.ui.components.TitleBarTextButton
import im.app.ui.components.TopBarButton
import im.app.ui.components.UnreadBadge
import im.app.ui.components.stretchOverscroll
import im.app.ui.drive.DriveScreensLambda5
import im.app.ui.me.IdentityRow
import im.app.ui.me.MeDrawerSyntheticLambda4
import im.app.ui.me.PrivacyScreensLambda3
import im.app.ui.media.MediaPickerLambda11
import im.app.ui.org.OrgTreeScreenLambda9
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.theme.KeepDensity
import im.core.model.CalendarLocation
import im.core.model.GroupInfo
import im.core.model.GroupMember
import im.core.model.OrgSubAdmin
import im.core.model.User
import im.core.presentation.AssistantUi
import im.core.presentation.Badge
import im.core.presentation.OrgManageScope
import im.core.protocol.DriveNode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import im.app.ui.avatar.AvatarViewerScreen
import im.app.ui.chat.ChatRecordRef
import im.app.ui.theme.AppFontScale
import im.core.presentation.ChatRecords
import im.core.presentation.ViewerImage

// Composable content bodies shared by several screens; classId selects which one runs.
class AccountNavLambda(
    private val classId: Int,
    private val app: Any?,
    private val account: Any?,
) : Function2<Any?, Any?, Any?> {
    /**
     * Called with the Composer and the changed bit mask, as a composable lambda is called. Every
     * branch returns Unit. Any classId outside 0..20 falls through to the final else branch, which
     * provides a content color.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Each branch re-casts composer and changed. app and account mean something different in
        // every branch, so a caller must build this object with the exact pair the chosen classId
        // expects.
        return when (classId) {
            0 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                // Standard skip test. If the low two bits of changed equal 0b10, the caller
                // reports the inputs as unchanged. If the composer is also skipping,
                // skipToGroupEnd keeps the previous output. For example, changed = 2 while
                // skipping skips the body, and changed = 0 always runs it. The same test is
                // repeated in every branch below.
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // app must be the ImApplication and account the AccountSession. The trailing 0
                    // passes no change information, so the callee works out changes itself.
                    (::AccountNavContent as (ImApplication, AccountSession, Composer, Int) -> Unit)(app as ImApplication, account as AccountSession, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }

                // A Function2 must return a value, so every branch ends with Unit.
                Unit
            }
            1 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // Draws the floating call card from the CallManager in app and its Ui state in
                    // account.
                    (::CallFloatCard as (CallManager, CallManager.Ui, Composer, Int) -> Unit)(app as CallManager, account as CallManager.Ui, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            2 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // Wraps the floating call window in KeepDensity, using the Density passed as
                    // app. The inner content is a rememberComposableLambda with a fixed key, so
                    // the same lambda instance is reused across recompositions. The lambda wraps
                    // the session in account.
                    (::KeepDensity as (Density, Any, Composer, Int) -> Unit)(
                        app as androidx.compose.ui.unit.Density,
                        (::rememberComposableLambda as (Int, Boolean, Any, Composer, Int) -> Any)(
                            1486035452,
                            true,
                            SessionComposeHost(
                                account as AccountSession,
                                0,
                                1
                            ),
                            composer,
                            0
                        ),
                        composer,
                        48
                    )
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            3 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // Same as branch 1, but for the meeting card: app is the MeetingManager and
                    // account its Ui state.
                    (::MeetingFloatCard as (MeetingManager, MeetingManager.Ui, Composer, Int) -> Unit)(app as MeetingManager, account as MeetingManager.Ui, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            4 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // The icon follows the assistant's voiceMode flag: keyboard when it is true,
                    // microphone when it is false. It is tinted with the text2 color from the
                    // ImColors in account.
                    (@androidx.compose.runtime.Composable { ImIcon(if ((app as AssistantViewModel).voiceMode) R.drawable.ic_keyboard
                        else R.drawable.ic_mic,
                        (account as ImColors).text2,
                        22.dp,
                        Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 384)
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            5 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // index counts the rows already drawn, so that spacing goes only between rows.
                    // For example, three ConfirmRow items produce title, 12-unit spacer, title,
                    // 12-unit spacer, title.
                    var index = 0
                    for (item in app as List<*>) {
                        val c = item as AssistantUi.ConfirmRow
                        // The spacer is conditional, so it sits inside its own replace group. The
                        // slot table then lines up the same way whether or not the spacer is
                        // emitted. Start and end calls must stay paired.
                        composer.startReplaceGroup(333642070)
                        if (index > 0) {
                            (::Spacer as (Modifier, Composer, Int) -> Unit)(Modifier.height(12.dp), composer, 6)
                        }
                        composer.endReplaceGroup()
                        // Every row always shows its title in the card style, using the text
                        // color.
                        hubText(c.title, Modifier, (account as ImColors).text, ImType.card, composer)
                        composer.startReplaceGroup(333646406)
                        // The value line is emitted only for non-empty strings. It has a small top
                        // padding and the caption style. An empty value leaves just the title,
                        // inside an empty group.
                        if (c.value.length > 0) {
                            hubText(c.value, Modifier.padding(top = 3.dp), (account as ImColors).text2, ImType.caption, composer)
                        }
                        composer.endReplaceGroup()
                        index++
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            6 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // Padding applies only at the end edge, keeping the button away from the
                    // title-bar edge.
                    val modifier = Modifier.padding(
                        end = 12.dp
                    )
                    // Caches the "完成" (Done) click handler. app is the CalendarEditViewModel and
                    // account the completion callback.
                    composer.startReplaceGroup(-1633490746)
                    val model = app as CalendarEditViewModel
                    val onDone = account as Function1<*, *>
                    // Uses the non-short-circuit `or`, so both changed checks always run. Each
                    // call also records its current value in the slot table, so with `||` a
                    // skipped check would leave a stale value for the next comparison.
                    val invalid = composer.changedInstance(model) or composer.changed(onDone)
                    var onClick = composer.rememberedValue()
                    // The handler is rebuilt when the model instance or the callback changes, or
                    // on first composition when the slot holds Composer.Empty. Otherwise the
                    // stored lambda is reused.
                    if (invalid || onClick == Composer.Empty) {
                        onClick = `MainActivityKtExternalSyntheticLambda19`(23, model, onDone)
                        composer.updateRememberedValue(onClick)
                    }
                    composer.endReplaceGroup()
                    // The third boolean argument is passed as true for this button.
                    (@androidx.compose.runtime.Composable { TopBarButton("完成", true, modifier, onClick as () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 438)
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            7 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // Clips to a 12-unit rounded shape before clickable, so the ripple stays
                    // inside the rounded corners.
                    val clipped = Modifier.clip(RoundedCornerShape(12.dp))
                    composer.startReplaceGroup(5004770)
                    val model = app as CalendarEditViewModel
                    var onClick = composer.rememberedValue()
                    // The handler wraps the CalendarEditViewModel and is rebuilt only when a
                    // different model instance arrives.
                    if (composer.changedInstance(model) || onClick == Composer.Empty) {
                        onClick = GifDecoderExternalLambda0(model, 19)
                        composer.updateRememberedValue(onClick)
                    }
                    composer.endReplaceGroup()
                    // Padding goes outside clickable, so the 10-unit padding belongs to the
                    // content inside the touch target, not to the touch target itself.
                    val boxModifier = clipped.clickable(onClick = onClick as () -> Unit).padding(
                        10.dp
                    )
                    // Box layout node holding the cancel icon
                    val policy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    // The key hash and composition locals are read before the node starts, so they
                    // describe this call site's position.
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = composer.materialize(boxModifier)
                    // A new ComposeUiNode is created only on the first insertion. On later
                    // recompositions the existing node is reused, and the Updater calls below only
                    // write the properties.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(ComposeUiNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    // The measure policy and resolved locals are set on every pass. The Updater
                    // writes only when a value differs from the one stored.
                    Updater<ComposeUiNode>(composer).set(policy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    // The composite key hash is pushed to the node only when the node is new or
                    // the hash moved. The remembered copy is what the comparison reads.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    }
                    // The modifier is set after the other properties, so the node has its policy
                    // and locals before the modifier is attached.
                    Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
                    (@androidx.compose.runtime.Composable { ImIcon(R.drawable.ic_cancel,
                        (account as ImColors).text5,
                        18.dp,
                        Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 384)
                    // The icon emitted above becomes the only child of this box. endNode must
                    // follow startReusableNode.
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            8 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // Column layout node holding the location name and address
                    val policy = ColumnMeasurePolicy(Arrangement.Top, Alignment.Start)
                    // Builds a column node the same way as the box in branch 7, but with an empty
                    // Modifier.
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = composer.materialize(Modifier.Companion)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(ComposeUiNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(policy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
                    // app is a CalendarLocation. The name line uses the accent color when the
                    // location has coordinates, and the plain text color otherwise.
                    val location = app as CalendarLocation
                    hubText(
                        location.name,
                        Modifier,
                        if (location.hasCoordinates) {
                            (account as ImColors).accent
                        } else {
                            (account as ImColors).text
                        },
                        InfoBody,
                        composer
                    )
                    composer.startReplaceGroup(174720553)
                    // The address line is drawn only when the address is not blank and differs
                    // from the name. For example, with name "Room A" and address "Room A", only
                    // one line is shown.
                    if (location.address.isNotBlank() && location.address != location.name) {
                        hubText(
                            location.address,
                            Modifier.padding(
                                top = 4.dp
                            ),
                            (account as ImColors).text3,
                            ImType.caption,
                            composer
                        )
                    }
                    composer.endReplaceGroup()
                    // Closes the column. Both text lines emitted above are its children, in order.
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            9 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // account is a MutableState holding a number. Reading its value here
                    // subscribes this body to changes in the count.
                    val pendingTotal = (account as MutableState<*>).value as Number

                    // The count label maps the number to text. Zero or below gives null, meaning
                    // no count. Values above 99 show "99+", so 150 becomes "99+", and 7 becomes
                    // "7". app is the back action.
                    (::BackWithCount as (String?, () -> Unit, Composer, Int) -> Unit)(
                        when {
                            pendingTotal.toLong() <= 0L -> null
                            pendingTotal.toLong() > 99L -> "99+"
                            else -> pendingTotal.toLong().toString()
                        },
                        app as Function0<Unit>,
                        composer,
                        0
                    )
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            10 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // Caches the "复制" (Copy) click handler, which captures the Context in app and
                    // the text in account.
                    composer.startReplaceGroup(-1633490746)
                    val context = app as Context
                    val text = account as String
                    // Both checks run and record their values, and a change to either rebuilds the
                    // handler.
                    val invalid = composer.changedInstance(context) or composer.changed(text)
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick == Composer.Empty) {
                        onClick = MeDrawerSyntheticLambda4(context, text, 2)
                        composer.updateRememberedValue(onClick)
                    }
                    composer.endReplaceGroup()
                    (::TitleBarTextButton as (String, () -> Unit, Composer, Int) -> Unit)("复制", onClick as () -> Unit, composer, 6)
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            11 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // Two 48-unit icon buttons: search calls the function in app, and person-add
                    // calls the function in account.
                    (@androidx.compose.runtime.Composable { IconButton48(R.drawable.ic_search,
                        Color.Unspecified,
                        22.dp,
                        null,
                        app as Function0<Unit>) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
                    (@androidx.compose.runtime.Composable { IconButton48(R.drawable.ic_person_add,
                        Color.Unspecified,
                        22.dp,
                        null,
                        account as Function0<Unit>) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            12 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // The more button appears only when a DriveNode is present. When app is null,
                    // nothing is emitted.
                    if ((app as DriveNode?) != null) {
                        composer.startReplaceGroup(5004770)
                        var onClick = composer.rememberedValue()
                        // The handler is built only on first composition, capturing the
                        // MutableState passed in account at that time. A different state instance
                        // passed later is not picked up.
                        if (onClick == Composer.Empty) {
                            onClick = DriveScreensLambda5(account as MutableState<Any?>, 28)
                            composer.updateRememberedValue(onClick)
                        }
                        composer.endReplaceGroup()
                        // Draws the horizontal "more" button wired to the cached handler.
                        (@androidx.compose.runtime.Composable { IconButton48(R.drawable.ic_more_horiz, Color.Unspecified, 22.dp, null, onClick as () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 24576)
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            13 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // A null group, a null notice and a blank notice all show the placeholder
                    // "暂无公告" (no announcement) in the dimmer text3 color. Real notice text uses
                    // the normal text color.
                    val group = app as GroupInfo?
                    hubText((group?.notice?.takeIf { it.isNotBlank() } ?: "暂无公告"), (Modifier::stretchOverscroll as (Modifier, Composer, Int) -> Modifier)(Modifier.fillMaxSize(), composer, 0).verticalScroll((::rememberScrollState as (Int, Composer, Int) -> ScrollState)(0, composer, 0)).padding(PAGE_GUTTER), if (group?.notice.isNullOrBlank()) {
                        (account as ImColors).text3
                    } else {
                        (account as ImColors).text
                    }, ImType.body, composer)
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            14 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // A missing user shows "?" as the name. The disabled look is applied only when
                    // the user exists and isDisabled() returns true.
                    val memberUser = app as User?
                    (@androidx.compose.runtime.Composable { Avatar(memberUser?.name ?: "?", (account as GroupMember).userId, PERSON_AVATAR, false, memberUser?.isDisabled == true, Modifier, false, null, null) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 384)
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            15 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    val entry = app as IdentityRow
                    // The order of checks matters. The current identity always gets a check mark,
                    // even if it has unread items. Only non-current rows can show an unread badge.
                    when {
                        entry.current -> {
                            composer.startReplaceGroup(704172553)
                            (@androidx.compose.runtime.Composable { ImIcon(R.drawable.ic_check,
                                (account as ImColors).accent,
                                20.dp,
                                Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 384)
                            composer.endReplaceGroup()
                        }
                        entry.unread > 0L -> {
                            composer.startReplaceGroup(704175020)
                            // Counts above 99 are capped to "99+". For example, 250 unread shows
                            // "99+", and 5 shows "5".
                            val tag = when {
                                entry.unread > 99L -> Badge.Count("99+")
                                entry.unread > 0L -> Badge.Count(entry.unread.toString())
                                else -> Badge.None
                            }
                            (@androidx.compose.runtime.Composable { UnreadBadge(tag, false) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
                            composer.endReplaceGroup()
                        }
                        else -> {
                            // An empty group is still opened, so each of the three branches has
                            // its own slot group.
                            composer.startReplaceGroup(354648197)
                            composer.endReplaceGroup()
                        }
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            16 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // The manage button appears only when the list in app has more than one entry.
                    if ((app as ArrayList<*>).size > 1) {
                        val editing = account as MutableState<*>
                        // The label follows the editing flag: "完成" (Done) while editing, "管理"
                        // (Manage) otherwise.
                        val label = if (editing.value as Boolean) {
                            "完成"
                        } else {
                            "管理"
                        }
                        composer.startReplaceGroup(5004770)
                        var onClick = composer.rememberedValue()
                        // Built once and then reused. It captures the editing MutableState from
                        // first composition.
                        if (onClick == Composer.Empty) {
                            onClick = PrivacyScreensLambda3(17, editing as MutableState<Any?>)
                            composer.updateRememberedValue(onClick)
                        }
                        composer.endReplaceGroup()
                        (::TitleBarTextButton as (String, () -> Unit, Composer, Int) -> Unit)(label, onClick as () -> Unit, composer, 48)
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            17 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    composer.startReplaceGroup(5004770)
                    val state = app as MutableState<*>
                    var onClick = composer.rememberedValue()
                    if (onClick == Composer.Empty) {
                        onClick = MediaPickerLambda11(state as MutableState<Any?>, 26)
                        composer.updateRememberedValue(onClick)
                    }
                    composer.endReplaceGroup()
                    // The whole row is clickable, and the padding of 6 is inside the click area.
                    val rowModifier = Modifier.clickable(onClick = onClick as () -> Unit).padding(vertical = 6.dp)
                    // Row layout node: check mark followed by its label
                    val policy = RowMeasurePolicy(Arrangement.Start, Alignment.CenterVertically)
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = composer.materialize(rowModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(ComposeUiNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(policy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
                    // The check circle reflects the current boolean in the state from app, so
                    // toggling that state redraws it.
                    (@androidx.compose.runtime.Composable { CheckCircle(state.value as Boolean, true) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
                    (::Spacer as (Modifier, Composer, Int) -> Unit)(Modifier.width(8.dp), composer, 6)
                    // The label reads "允许成员自行解除静音" (allow members to unmute themselves), drawn in
                    // the caption style and text2 color.
                    hubText("允许成员自行解除静音", Modifier, (account as ImColors).text2, ImType.caption, composer)
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            18 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    val entry = app as MeetingBoard.ActiveItem
                    // The tag is chosen by the enum ordinal, not by name, so reordering that
                    // enum's constants changes which tag appears. Ordinals 0 and 1 show "会议中" (in
                    // meeting), 2 shows "待加入" (pending join), 4 shows "已移出" (removed), and 5 shows
                    // "申请中" (applying).
                    when (entry.self.ordinal) {
                        0, 1 -> {
                            composer.startReplaceGroup(-1918838199)
                            (@androidx.compose.runtime.Composable { ImTag("会议中", false, Modifier.padding(start = 8.dp)) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 390)
                            composer.endReplaceGroup()
                        }
                        2 -> {
                            composer.startReplaceGroup(-1918842519)
                            (@androidx.compose.runtime.Composable { ImTag("待加入", false, Modifier.padding(start = 8.dp)) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 390)
                            composer.endReplaceGroup()
                        }
                        4 -> {
                            composer.startReplaceGroup(-1918833655)
                            (@androidx.compose.runtime.Composable { ImTag("已移出", false, Modifier.padding(start = 8.dp)) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 390)
                            composer.endReplaceGroup()
                        }
                        5 -> {
                            composer.startReplaceGroup(-1918830487)
                            (@androidx.compose.runtime.Composable { ImTag("申请中", false, Modifier.padding(start = 8.dp)) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 390)
                            composer.endReplaceGroup()
                        }
                        else -> {
                            // Ordinal 3 and any other ordinal show no tag, but still open an empty
                            // group.
                            composer.startReplaceGroup(-1918828106)
                            composer.endReplaceGroup()
                        }
                    }
                    (::Spacer as (Modifier, Composer, Int) -> Unit)(Modifier.width(8.dp), composer, 6)
                    // The button label is also chosen by ordinal: 4 gives "申请加入" (apply to join),
                    // 5 gives "查看" (view), and all others give "进入" (enter). The click goes to the
                    // function in account.
                    (@androidx.compose.runtime.Composable { SecondaryButton(when (entry.self.ordinal) {
                        4 -> "申请加入"
                        5 -> "查看"
                        else -> "进入"
                    }, account as () -> Unit, Modifier, 28.dp, true) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 3072)
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            19 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // The manage button is shown only for the main org scope.
                    if ((app as OrgManageScope).isMain) {
                        composer.startReplaceGroup(5004770)
                        var onClick = composer.rememberedValue()
                        // Cached on first composition only, capturing the MutableState in account.
                        if (onClick == Composer.Empty) {
                            onClick = OrgTreeScreenLambda9(account as MutableState<Any?>, 5)
                            composer.updateRememberedValue(onClick)
                        }
                        composer.endReplaceGroup()
                        (::TitleBarTextButton as (String, () -> Unit, Composer, Int) -> Unit)("管理", onClick as () -> Unit, composer, 54)
                    }
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            20 -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // A missing user shows an empty name. This avatar is never drawn as disabled,
                    // unlike the member avatar in branch 14.
                    val subAdminUser = app as User?
                    (@androidx.compose.runtime.Composable { Avatar(subAdminUser?.name ?: "", (account as OrgSubAdmin).userId, PERSON_AVATAR, false, false, Modifier, false, null, null) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 384)
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
            else -> {
                composer as androidx.compose.runtime.Composer
                changed as Int
                if ((changed and 0x3) != 0x2 || !composer.skipping) {
                    // Makes the text color from app the default content color for the composable
                    // lambda passed in account. Content inside it that relies on LocalContentColor
                    // picks up this color.
                    composer.startProvider(
                        LocalContentColor provides (app as ImColors).text)
                    (account as ComposableLambdaImpl).invoke(
                        composer,
                        0
                    )
                    composer.endProvider()
                } else {
                    composer.skipToGroupEnd()
                }

                Unit
            }
        }
    }
}

/** The signed-in graph's chat, viewer and avatar destinations; [classId] selects which one. */
internal class AccountNavDestination(
    private val app: ImApplication,
    private val account: AccountSession,
    private val navController: NavHostController,
    private val openUser: (Long) -> Unit,
    private val nav: TapNav,
    private val classId: Int,
) {
    // classId selects which navigation destination this instance renders.
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        when (classId) {
            0 -> {
                // The chat route's page wires the chat screen's callbacks to this graph's routes.
                ChatPage(app, account, navController, { openUser(it.toLongOrNull() ?: 0L) }, nav, entry)
            }

            1 -> {
                AppFontScale {
                    AccountMediaNavContent(0, app, account, entry, navController, openUser, nav)()
                }
            }

            2 -> {
                AppFontScale {
                    AccountMediaNavContent(1, app, account, entry, navController, openUser, nav)()
                }
            }

            3 -> {
                val images = remember(entry.id) {
                    val arguments = entry.arguments!!
                    val raw = arguments.getString("images").orEmpty()
                    raw.split('\n').mapNotNull {
                        if (it.isEmpty()) return@mapNotNull null
                        ViewerImage(0L, 0L, it)
                    }
                }

                AppFontScale {
                    AccountNavContentLambda(app, account, images, entry, navController, openUser, nav, 0)()
                }
            }

            4 -> {
                AppFontScale {
                    AccountMediaNavContent(2, app, account, entry, navController, openUser, nav)()
                }
            }

            5 -> {
                val arguments = entry.arguments!!
                val ref = remember(entry.id) {
                    ChatRecordRef(
                        path = ChatRecords.parsePath(arguments.getString("path").orEmpty()),
                        localId = arguments.getLong("local"),
                        favoriteId = arguments.getLong("fav"),
                    )
                }

                AppFontScale {
                    AccountNavContentLambda(app, account, ref, arguments, navController, openUser, nav, 1)()
                }
            }

            else -> {
                val url = entry.arguments?.getString("url").orEmpty()
                AvatarViewerScreen(
                    app = app,
                    session = account,
                    url = url,
                    onBack = remember(navController) { AccountNavPopBackLambda(navController, 2) },
                )
            }
        }
    }

}
