/*
 * Renders one of fifteen small composable bodies, chosen by classId, so a single function object
 * of three untyped arguments can stand in for row, list-item, box and column content across call,
 * chat-record, contacts, feedback, file-preview, drive and workbench screens. Each body casts
 * receiver to the scope it expects, composerArg to ComposerImpl and changed to an Int flag word,
 * and reads its one captured value from actions. Most bodies first test the flag word together
 * with composer.skipping and skip the whole group when nothing needs redrawing. Click handlers are
 * remembered in replace groups keyed on actions, so they are rebuilt only when that value changes.
 * Several bodies open layout nodes by hand, and each startReusableNode must be closed by its own
 * endNode().
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(InternalComposeApi::class)

package im.app.call

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jk.im.R

import im.app.meeting.MeetingBoard
import im.app.ui.chat.DateLine
import im.app.ui.components.BandHeader
import im.app.ui.components.DotBadge
import im.app.ui.components.ImIcon
import im.app.ui.components.InlineEmpty
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.UnreadBadge
import im.app.ui.contacts.SectionHeader
import im.app.ui.container.AppAnnouncementBoard
import im.app.ui.container.AppAnnouncementList
import im.app.ui.conversations.ListEntry
import im.app.ui.drive.GrantRow
import im.app.ui.friends.GroupHeader
import im.app.ui.me.feedback.FeedbackSubmitViewModel
import im.app.ui.me.feedback.TypeChip
import im.app.ui.me.feedback.`FeedbackSubmitScreenKt$FeedbackSubmitScreen$2$2$1$$ExternalSyntheticLambda0`
import im.app.ui.media.Convert
import im.app.ui.media.DownloadProgress
import im.app.ui.media.StatusText
import im.app.ui.meeting.MeetingsLoadLambda0
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.workbench.AppIcon
import im.app.ui.workbench.GRID_ICON
import im.core.model.GroupInfo
import im.core.model.WorkbenchApp
import im.core.presentation.Badge
import im.core.presentation.ChatRecords
import im.core.presentation.DownloadGroup
import im.core.presentation.DriveUi
import im.core.presentation.FilePreviews
import im.core.presentation.FriendIndex.Section
import im.core.presentation.FriendRequestGroups.Group
import im.core.presentation.Workbench.Grid
import im.core.protocol.ChatRecordContent

import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime


/**
 * Composable lambda bodies shared by several screens; [classId] selects which body runs
 * and [actions] carries the captured value for that body.
 */
class CallControlsLambda(
    private val actions: Any?,
    private val classId: Int,
) : (Any?, Any?, Any?) -> Unit {

    /**
     * Entry point for every body. The three arguments arrive untyped and are cast per branch, so a
     * classId paired with the wrong receiver or actions type fails with a ClassCastException
     * instead of drawing the wrong content.
     */
    override fun invoke(
        receiver: Any?,
        composerArg: Any?,
        changed: Any?,
    ) {
        // Sentinel that rememberedValue() returns for a slot that has never been written. Each
        // remember block compares against it so it can build its lambda on the first composition.
        val policy = Composer.Empty
        // Flag value meaning "argument unchanged". Branch 4 ORs it in when changedInstance reports
        // no change; 4 is used when it does.
        val i = 2
        val companion = Modifier.Companion

        // Ids 0 to 13 have their own branches. Every other id, negative or above 13, runs the else
        // body, which needs a BoxScope receiver and a Grid in actions.
        when (classId) {
            0 -> {
                val scope = receiver as RowScope
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                // Skips only when the masked bits equal exactly 16 and the composer allows
                // skipping. For example, flags 16 can skip, while 17 or 0 always run the body
                // again.
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The same CONTROL_COLUMN width is used for the spacers before and after the
                    // button, so the toggle stays centred in its slot.
                    val f = CONTROL_COLUMN
                    (::Spacer as (Modifier, Composer, Int) -> Unit)(companion.width(f), composer, 0)
                    // This replace group brackets only the remember step. It must be closed by
                    // endReplaceGroup() before ToggleButton is called, or later groups would nest inside
                    // it.
                    composer.startReplaceGroup(5004770)
                    val callActions = actions as CallActions
                    // Uses an equality check, changed, so a new CallActions that equals the old
                    // one keeps the remembered lambda.
                    val actionsChanged = composer.changed(callActions)
                    var remembered = composer.rememberedValue()
                    // Rebuilds the handler when the actions changed or when the slot still holds
                    // the empty sentinel, which is the case on first composition.
                    if (actionsChanged || remembered == policy) {
                        remembered = CallControlAction(callActions, 0)
                        composer.updateRememberedValue(remembered)
                    }
                    val function = remembered as Function0<Unit>
                    composer.endReplaceGroup()
                    // Draws the call-icon toggle with a fixed label and both boolean flags false.
                    // Clicking it runs the remembered CallControlAction built with index 0.
                    (@androidx.compose.runtime.Composable { ToggleButton(R.drawable.ic_call,
                        "\u5207\u5230\u8bed\u97f3\u63a5\u542c",
                        false,
                        true,
                        function) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 432)
                    (::Spacer as (Modifier, Composer, Int) -> Unit)(companion.width(f), composer, 0)
                }
            }
            1 -> {
                val item = receiver as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val set = ChatRecords.MERGEABLE_TYPES
                    val items = (actions as ChatRecordContent).items
                    // Preallocates room for one date per item when the size is known, falling back
                    // to 10 for a plain Iterable.
                    val list = ArrayList<LocalDate>(if (items is Collection<*>) items.size else 10)
                    for (chatItem in items) {
                        val set1 = ChatRecords.MERGEABLE_TYPES
                        // Converts each epoch-millisecond timestamp into ChatRecords.ZONE before
                        // taking the date. Day boundaries therefore follow that zone and not the
                        // device zone.
                        val time: ZonedDateTime = Instant.ofEpochMilli(chatItem.ts).atZone(ChatRecords.ZONE)
                        list.add(time.toLocalDate())
                    }
                    // minOrNull returns null only when there are no items. That case yields an
                    // empty date line instead of an exception.
                    val date = list.minOrNull()
                    val s: String
                    if (date == null) {
                        s = ""
                    } else {
                        // max() cannot throw here because this branch runs only when the list is
                        // non-empty.
                        val date1 = list.max()
                        // If all items fall on one day, only that date is shown. Otherwise the
                        // earliest and latest dates are joined by a fixed separator, for example
                        // first item on day 3 and last on day 5 gives "d(3) separator d(5)".
                        val equals = date == date1
                        var s1 = ChatRecords.dateRange(date)
                        if (!equals) {
                            s1 = s1 + " \u81f3 " + ChatRecords.dateRange(date1)
                        }
                        s = s1
                    }
                    // DateLine always gets a string, possibly empty, so it is drawn even for an
                    // empty record.
                    (::DateLine as (String, Composer, Int) -> Unit)(s, composer, 0)
                }
            }
            2 -> {
                val scope = receiver as RowScope
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The captured slot may be null, in which case the row body draws nothing and
                    // still counts as composed.
                    val function = actions as Function2<Any?, Any?, Unit>?
                    if (function != null) {
                        function.invoke(composer, 0)
                    }
                }
            }
            3 -> {
                val item = receiver as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The section's letter becomes the sticky header text for that contacts group.
                    val header: @Composable (Char) -> Unit = ::SectionHeader
                    (header as (Char, Composer, Int) -> Unit)((actions as Section).letter, composer, 0)
                }
            }
            4 -> {
                // In this branch the receiver is the callback itself, not a layout scope, so its
                // change state must be worked out here.
                val function = receiver as Function0<Unit>
                val composer = composerArg as ComposerImpl
                var intValue = (changed as Number).toInt()
                // When the caller left bits 1 and 2 unset, changedInstance decides them: 4 if the
                // callback instance differs, else 2. For example, flags 0 with a new callback
                // become 4.
                if ((6 and intValue) == 0) {
                    intValue = intValue or (if (composer.changedInstance(function)) 4 else i)
                }
                // Skips when the masked bits equal 18, which requires the unchanged flag 2 plus
                // bit 16 and no force bit 1. Flags 4, for example, never skip.
                if ((intValue and 0x13) == 18 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Moves the callback's flag bits three places left and keeps bits 4 to 6, so
                    // they sit beside the second argument. For example, 4 becomes 32 and 2 becomes
                    // 16.
                    val i1 = intValue shl 3 and 0x70
                    (::AppAnnouncementList as (AppAnnouncementBoard, () -> Unit, Composer, Int) -> Unit)(actions as AppAnnouncementBoard, function, composer, i1)
                }
            }
            5 -> {
                val item = receiver as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    (actions as ListEntry).content.invoke(composer, 0)
                }
            }
            6 -> {
                val item = receiver as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The pair's first value is a numeric role index and its second is a name
                    // shown inside a quoted source caption.
                    val pair = actions as Pair<*, *>
                    val s = "\u6765\u81ea\u300c" + pair.second + "\u300d"
                    val list = DriveUi.ROLES
                    // Draws the grant row with a fixed title, the source caption and the role name
                    // looked up from the index. The remaining arguments are passed as they stand.
                    (::GrantRow as (Int, Long, String, String?, String, (() -> Unit)?, Composer, Int) -> Unit)(-1, 0L, "\u4f01\u4e1a\u5168\u5458", s, DriveUi.roleName((pair.first as Number).toInt()), null, composer, 197046)
                }
            }
            7 -> {
                val item = receiver as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Uses the request group's title as the header text for that block of friend
                    // requests.
                    (::GroupHeader as (String, Composer, Int) -> Unit)((actions as Group).title, composer, 0)
                }
            }
            8 -> {
                val scope = receiver as RowScope
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Appends a fixed suffix to the member count, so 12 members becomes "12"
                    // followed by that suffix.
                    val s = (actions as GroupInfo).memberCount.toString() + " \u4eba"
                    val caption: TextStyle = ImType.caption
                    // Reads the theme colours from LocalImColors inside a short replace group that
                    // closes before the Text call.
                    composer.startReplaceGroup(1677653638)
                    val colors = composer.consume(LocalImColors) as ImColors
                    composer.endReplaceGroup()
                    // Draws the count in the theme's text3 colour with the caption style. Every
                    // other argument keeps its default through the trailing mask values.
                    hubText(s, Modifier, colors.text3, caption, composer, TextAlign.End)
                }
            }
            9 -> {
                val item = receiver as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Shows the download group's title as a band header, with the remaining
                    // arguments passed as given.
                    (@androidx.compose.runtime.Composable { BandHeader((actions as DownloadGroup).title, PAGE_GUTTER) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 0)
                }
            }
            10 -> {
                val instance = receiver as ColumnScopeInstance
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The row spans the full width, with PAGE_GUTTER horizontal padding and 12
                    // vertical padding.
                    val modifier = companion.fillMaxWidth(1.0F)
                    val f = PAGE_GUTTER
                    val f1 = 12f
                    val modifier1 = modifier.padding(f, f1.dp)
                    // The same 12 is the horizontal gap between the two chips, so the gap matches
                    // the vertical padding.
                    val policy1: RowMeasurePolicy =
                        RowMeasurePolicy(Arrangement.spacedBy(f1.dp), Alignment.Top)
                    // The compound key hash, the local scope and the materialized modifier are all
                    // read before the node opens. They describe the row being emitted, not
                    // anything inside it.
                    val compoundKeyHash = composer.compoundKeyHash
                    val map: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val modifier2 = composer.materialize(modifier1)
                    val node = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    // A new layout node is created only while inserting. On recomposition the
                    // existing node is reused, and the setters below update it in place.
                    if (composer.inserting) {
                        composer.createNode(node)
                    } else {
                        composer.useNode()
                    }
                    // The measure policy and composition locals are pushed to the node on every
                    // pass. Updater.set is expected to skip values that have not changed.
                    Updater<ComposeUiNode>(composer).set(policy1, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val o5 = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The key hash is written when the node is new or when the remembered hash
                    // differs, so an unchanged hash does not update the node.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, o5)
                    }
                    Updater<ComposeUiNode>(composer).set(modifier2, ComposeUiNode.Companion.SetModifier)
                    val model = actions as FeedbackSubmitViewModel
                    // The feedback type is held in an int state. Reading it here makes this row
                    // recompose when the type changes.
                    // The first chip is selected when the type is 1 and the second when it is 2.
                    // Any other value, such as 0, leaves both chips unselected.
                    val z = model.type == 1
                    // Both chips take weight 1, so they split the row width evenly after the 12
                    // gap.
                    val modifier3 = with(RowScopeInstance) { Modifier.weight(1.0F) }
                    composer.startReplaceGroup(5004770)
                    // Checked by instance identity rather than equals, so a different view-model
                    // object always gets a fresh handler.
                    val changedInstance = composer.changedInstance(model)
                    var o6 = composer.rememberedValue()
                    if (changedInstance || o6 == policy) {
                        // Handler index 0 belongs to the first chip; the second chip's handler
                        // below uses index 1 on the same model.
                        o6 = `FeedbackSubmitScreenKt$FeedbackSubmitScreen$2$2$1$$ExternalSyntheticLambda0`(model, 0)
                        composer.updateRememberedValue(o6)
                    }
                    val function = o6 as Function0<Unit>
                    composer.endReplaceGroup()
                    (::TypeChip as (String, Boolean, Modifier, () -> Unit, Composer, Int) -> Unit)("\u95ee\u9898", z, modifier3, function, composer, 6)
                    val z1 = model.type == 2
                    val modifier4 = with(RowScopeInstance) { Modifier.weight(1.0F) }
                    composer.startReplaceGroup(5004770)
                    val changedInstance1 = composer.changedInstance(model)
                    var o7 = composer.rememberedValue()
                    if (changedInstance1 || o7 == policy) {
                        o7 = `FeedbackSubmitScreenKt$FeedbackSubmitScreen$2$2$1$$ExternalSyntheticLambda0`(model, 1)
                        composer.updateRememberedValue(o7)
                    }
                    val function1 = o7 as Function0<Unit>
                    composer.endReplaceGroup()
                    (::TypeChip as (String, Boolean, Modifier, () -> Unit, Composer, Int) -> Unit)("\u5efa\u8bae", z1, modifier4, function1, composer, 6)
                    // Closes the row node opened by startReusableNode. It must stay after both
                    // chips so they become its children.
                    composer.endNode()
                }
            }
            11 -> {
                val instance = receiver as ColumnScopeInstance
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val previews = FilePreviews
                    val downloading = actions as Convert.Downloading
                    val done = downloading.done
                    val total = downloading.total
                    // The percentage is done*100/total computed in Long, then clamped to 0..100.
                    // For example, 50 of 200 gives 25, 300 of 200 gives 100, and a total of 0 or
                    // less passes null.
                    (::DownloadProgress as (Int?, Composer, Int) -> Unit)(
                        if (total <= 0L) null else (done * 100 / total).toInt().coerceIn(0, 100),
                        composer,
                        0
                    )
                    // Leaves a 12 gap between the progress indicator and the status text below it.
                    (::Spacer as (Modifier, Composer, Int) -> Unit)(companion.height(12.dp), composer, 0)
                    // Shows a fixed loading message under the progress indicator whatever the
                    // percentage is.
                    (::StatusText as (String, Composer, Int) -> Unit)("\u6b63\u5728\u52a0\u8f7d\u2026", composer, 6)
                }
            }
            12 -> {
                val item = receiver as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val modifier = companion.fillMaxWidth(1.0F)
                    composer.startReplaceGroup(5004770)
                    // The meeting board is the only capture. A different board instance rebuilds
                    // the retry handler, while the same one reuses it.
                    val manager = actions as MeetingBoard
                    val changedInstance = composer.changedInstance(manager)
                    var o4 = composer.rememberedValue()
                    if (changedInstance || o4 == policy) {
                        o4 = MeetingsLoadLambda0(manager, 0)
                        composer.updateRememberedValue(o4)
                    }
                    val function = o4 as Function0<Unit>
                    composer.endReplaceGroup()
                    // The whole full-width box is clickable with default enabled state, indication
                    // and role, so tapping anywhere runs the retry handler.
                    val modifier1 = modifier.clickable(onClick = function)
                    val policy1: MeasurePolicy =
                        maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val compoundKeyHash = composer.compoundKeyHash
                    val map: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val modifier2 = composer.materialize(modifier1)
                    val node = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(node)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(policy1, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val o6 = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, o6)
                    }
                    Updater<ComposeUiNode>(composer).set(modifier2, ComposeUiNode.Companion.SetModifier)
                    // Shows a fixed failure text with the cloud-off icon inside the clickable box.
                    (@androidx.compose.runtime.Composable { InlineEmpty("\u52a0\u8f7d\u5931\u8d25 \u00b7 \u70b9\u51fb\u91cd\u8bd5",
                        R.drawable.ic_cloud_off) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 6)
                    // Closes the clickable box node. The InlineEmpty call above must stay before
                    // it so it becomes the box's child.
                    composer.endNode()
                }
            }
            13 -> {
                val scope = receiver as BoxScope
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                // Folds the BoxScope change check into the flag word inline, using the same 4/2
                // rule as branch 4, then skips on the same value of 18.
                if ((((if ((intValue and 6) == 0) intValue or (if (composer.changed(scope)) 4 else i) else intValue) and 0x13) == 18) && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val f = GRID_ICON
                    val app = actions as WorkbenchApp
                    val badge = app.badge
                    // The app icon is drawn at GRID_ICON size, and its boolean argument is true
                    // whenever there is a positive badge count.
                    (@androidx.compose.runtime.Composable { AppIcon(app, f, Modifier, badge > 0) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 48)
                    if (badge > 0) {
                        // The badge box is aligned to the parent box's top end and shifted 6 right
                        // and 6 up, so it overhangs the icon's corner.
                        val modifier = with(scope) { companion.align(Alignment.TopEnd) }.offset(6.dp, (-6).dp)
                        val policy1: MeasurePolicy =
                            maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                        val compoundKeyHash = composer.compoundKeyHash
                        val map: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                        val modifier1 = composer.materialize(modifier)
                        val node = ComposeUiNode.Companion.Constructor
                        // This node exists only when the badge count is positive, so the open and
                        // close pair must stay inside the same if block.
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(node)
                        } else {
                            composer.useNode()
                        }
                        Updater<ComposeUiNode>(composer).set(policy1, ComposeUiNode.Companion.SetMeasurePolicy)
                        Updater<ComposeUiNode>(composer).set(map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                        val o5 = ComposeUiNode.Companion.SetCompositeKeyHash
                        if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                            composer.updateRememberedValue(compoundKeyHash)
                            composer.apply(compoundKeyHash, o5)
                        }
                        Updater<ComposeUiNode>(composer).set(modifier1, ComposeUiNode.Companion.SetModifier)
                        val l = badge.toLong()
                        var badge1: Badge = Badge.None
                        // Counts above 99 are capped at the text "99+", so 150 shows "99+" while 7
                        // shows "7".
                        if (l > 99L) {
                            badge1 = Badge.Count("99+")
                        } else if (l > 0L) {
                            badge1 = Badge.Count(l.toString())
                        }
                        // Draws the count badge inside the offset box, which is closed immediately
                        // afterwards.
                        (@androidx.compose.runtime.Composable { UnreadBadge(badge1, true) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 48)
                        composer.endNode()
                    }
                }
            }
            else -> {
                val scope = receiver as BoxScope
                val composer = composerArg as ComposerImpl
                val intValue = (changed as Number).toInt()
                if ((((if ((6 and intValue) == 0) intValue or (if (composer.changed(scope)) 4 else 2) else intValue) and 0x13) == 18) && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The tile is a GRID_ICON-sized square clipped to 11 corner radius before the
                    // background is drawn, so the fill follows the rounded corners.
                    val modifier = companion.size(GRID_ICON).clip(
                        RoundedCornerShape(11.dp)
                    )
                    composer.startReplaceGroup(1677653638)
                    val local: ProvidableCompositionLocal<ImColors> = LocalImColors
                    val colors = composer.consume(local) as ImColors
                    composer.endReplaceGroup()
                    // Fills the clipped tile with the theme's fillQuiet colour.
                    val modifier1 = modifier.background(colors.fillQuiet, RectangleShape)
                    val policy1: MeasurePolicy =
                        maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val compoundKeyHash = composer.compoundKeyHash
                    val map: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val modifier2 = composer.materialize(modifier1)
                    val node = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(node)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(policy1, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val o5 = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, o5)
                    }
                    Updater<ComposeUiNode>(composer).set(modifier2, ComposeUiNode.Companion.SetModifier)
                    // Reads the theme colours again through the same local for the icon tint,
                    // using a separate replace group.
                    composer.startReplaceGroup(1677653638)
                    val colors1 = composer.consume(local) as ImColors
                    composer.endReplaceGroup()
                    // Draws the more icon at size 22 in the text2 colour.
                    (@androidx.compose.runtime.Composable { ImIcon(R.drawable.ic_more_horiz,
                        colors1.text2,
                        22.dp,
                        Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 384)
                    // Closes the tile node before the dot is considered. The dot is therefore
                    // emitted in the outer BoxScope and is not cut off by the tile's clip.
                    composer.endNode()
                    // The dot appears only when the grid flags extra items. It sits at the outer
                    // box's top end, shifted 2 right and 2 up.
                    if ((actions as Grid).moreDot) {
                        (@androidx.compose.runtime.Composable { DotBadge(with(scope) { companion.align(Alignment.TopEnd) }.offset(2.dp, (-2).dp),
                            true) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, 48)
                    }
                }
            }
        }
    }
}
