/*
 * Renders one row of a lazy list for several different screens, using a single Function4 that the
 * list calls with the item scope, the index, the composer and a changed mask. Each secondary
 * constructor puts its arguments into the untyped slots onClick, time and c and fixes classId, so
 * what those slots mean depends entirely on classId. invoke first decides whether the row can be
 * skipped, then casts items[index] and the slots to the types its branch expects and emits the
 * content. Ids 0 to 4 have their own branches, and every other id, including 5, takes the final
 * branch; a slot of the wrong type fails at its cast.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalComposeApi::class, ExperimentalFoundationApi::class)

package im.app.ui.announce

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AccountSession
import im.app.meeting.MeetingBoard
import im.app.ui.calendar.organizerTag
import im.app.ui.chat.QuickPhraseActionsSelect
import im.app.ui.components.Avatar
import im.app.ui.components.Divider
import im.app.ui.components.ImTag
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.PersonRow
import im.app.ui.components.RowDivider
import im.app.ui.friends.UserRowActions
import im.app.ui.meeting.MeetingEntry
import im.app.ui.meeting.MeetingRow
import im.app.ui.org.MemberRow
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.Announcement
import im.core.model.CalendarEvent
import im.core.model.User
import im.core.presentation.AnnouncementList
import im.core.presentation.LookupRow
import im.core.presentation.OrgIndex
import im.core.presentation.ProfileRules
import im.core.presentation.TimeFormatter
import kotlin.jvm.internal.Lambda

/**
 * Shared lazy-list item content; [classId] selects which list the row belongs to.
 */
@Suppress("UNCHECKED_CAST")
class AnnouncementRowItem(
    @JvmField val items: List<*>,
    @JvmField val onClick: Any?,
    @JvmField val time: Any?,
    @JvmField val c: Any?,
    @JvmField val classId: Int
) : Lambda<Unit>(4), Function4<Any?, Any?, Any?, Any?, Unit> {

    /**
     * Builds a classId 1 item: the function goes to onClick, the event to time and the state to c.
     * Branch 1 reads that state's value as a Map<Long, User> and compares each item id with the
     * event's organizerId.
     */
    constructor(list: ArrayList<*>, event: CalendarEvent, function: Function1<*, *>, state: MutableState<*>) :
        this(list, function, event, state, 1)

    /**
     * Builds a classId 2 item: the two states land in onClick and time, and the colors in c.
     * Branch 2 hands the first state to the tap lambda and the second to the long-press lambda, so
     * swapping the arguments swaps the two gestures.
     */
    constructor(list: List<*>, colors: ImColors, state: MutableState<*>, state1: MutableState<*>) :
        this(list, state, state1, colors, 2)

    /**
     * Builds an item with classId 5, which only the else branch handles: the function goes to
     * onClick, the index to time and the session to c, and items must hold User values.
     */
    constructor(list: List<*>, index: OrgIndex, session: AccountSession, function: Function1<*, *>) :
        this(list, function, index, session, 5)

    /**
     * Builds a classId 3 item: the state goes to time and the colors to c. Branch 3 passes both,
     * with the row and user, into the trailing content of each person row.
     */
    constructor(list: List<*>, function: Function1<*, *>, colors: ImColors, state: MutableState<*>) :
        this(list, function, state, colors, 3)

    /**
     * p1 is the item scope, p2 the index, p3 the composer and p4 the caller's changed mask. Bits
     * 0x6 describe the scope and bits 0x30 the index. When the caller leaves a slot at zero, the
     * composer is asked, which yields 4 or 32 when the value changed and 2 or 16 when it is the
     * same.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?) {
        val empty = Composer.Empty
        val scope = p1 as LazyItemScopeImpl
        val index = (p2 as Number).toInt()
        val composerImpl = p3 as ComposerImpl
        val dirty0 = (p4 as Number).toInt()
        var dirty = dirty0
        if ((dirty0 and 6) == 0) {
            dirty = dirty or (if (composerImpl.changed(scope)) 4 else 2)
        }
        if ((dirty0 and 0x30) == 0) {
            dirty = dirty or (if (composerImpl.changed(index)) 32 else 16)
        }
        // The row is skipped only when both slots report same, the caller set 0x80, the low bit is
        // clear and the composer allows skipping. Example: scope same (2), index same (16) and
        // caller bit 0x80 give 0x92 = 146, so the whole row is reused; a changed slot (4 or 32)
        // breaks the match.
        if ((dirty and 0x93) == 146 && composerImpl.skipping) {
            composerImpl.skipToGroupEnd()
            return
        }
        // Each branch opens its own replace group and closes it with end(false), so rows of
        // different ids keep separate slot layouts. items[index] must hold the type that the
        // branch casts to.
        when (classId) {
            0 -> {
                val announcement = items[index] as Announcement
                composerImpl.startReplaceGroup(-1785941292)
                // This is read on every composition and passed to listTime with publishedAt, so
                // the time text is relative to when the row last composed.
                val now = System.currentTimeMillis()
                composerImpl.startReplaceGroup(5004770)
                // The preview is cached in a slot keyed on the body. It is recomputed only when
                // the body changes or when the slot is still empty on first composition.
                val bodyChanged = composerImpl.changed(announcement.body)
                var preview = composerImpl.rememberedValue()
                if (bodyChanged || preview === empty) {
                    // one-line preview: whitespace runs collapsed to single spaces
                    preview = AnnouncementList.blanks.replace(announcement.body, " ").trim()
                    composerImpl.updateRememberedValue(preview)
                }
                val bodyPreview = preview as String
                composerImpl.endReplaceGroup()
                // Full-width row at least 72 high; the default mask 2 leaves the maximum height at
                // its default.
                val modifier = Modifier.fillMaxWidth(1.0f).heightIn(min = 72.dp)
                composerImpl.startReplaceGroup(-1633490746)
                val onSelect = onClick as (Announcement) -> Unit
                // The click lambda is rebuilt when either the callback or the announcement
                // changes, so a reused slot never keeps a lambda bound to an earlier announcement.
                val clickChanged = composerImpl.changed(onSelect) or composerImpl.changed(announcement)
                var rememberedClick = composerImpl.rememberedValue()
                if (clickChanged || rememberedClick === empty) {
                    rememberedClick = { onSelect(announcement) }
                    composerImpl.updateRememberedValue(rememberedClick)
                }
                val content = rememberedClick as () -> Unit
                composerImpl.endReplaceGroup()
                // Makes the whole row clickable with the remembered lambda; mask 7 leaves the
                // three leading clickable arguments at their defaults.
                val clickModifier = modifier.clickable(onClick = content)

                // Box
                val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                // Every layout node here is emitted in a fixed order: capture compoundKeyHash, the
                // locals and the materialized modifier, then open a reusable node. It is created
                // when inserting and reused otherwise, then given its measure policy, locals, key
                // hash and modifier. Each node opened this way is later closed by end(true),
                // innermost first.
                val boxKeyHash = composerImpl.compoundKeyHash
                val boxLocals = composerImpl.currentCompositionLocalMap
                val boxModifier = composerImpl.materialize(clickModifier)
                val constructor = ComposeUiNode.Constructor
                composerImpl.startReusableNode()
                if (composerImpl.inserting) {
                    composerImpl.createNode(constructor)
                } else {
                    composerImpl.useNode()
                }
                val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                Updater<ComposeUiNode>(composerImpl).set(boxPolicy, setMeasurePolicy)
                val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                Updater<ComposeUiNode>(composerImpl).set(boxLocals, setLocals)
                val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                // On insertion the key hash is always written; on reuse it is written only when
                // the stored value differs from compoundKeyHash.
                if (!composerImpl.inserting) {
                    val storedKeyHash = composerImpl.rememberedValue()
                    if (storedKeyHash != boxKeyHash) {
                        composerImpl.updateRememberedValue(boxKeyHash); composerImpl.apply(boxKeyHash, setKeyHash)
                    }
                } else {
                    composerImpl.updateRememberedValue(boxKeyHash); composerImpl.apply(boxKeyHash, setKeyHash)
                }
                val setModifier = ComposeUiNode.SetModifier
                Updater<ComposeUiNode>(composerImpl).set(boxModifier, setModifier)
                val colors = c as ImColors
                // Inner padding of 16 horizontally and 14 vertically, over the full size of the
                // box.
                val outerModifier = Modifier.fillMaxSize().padding(16.dp, 14.dp)
                val start = Arrangement.Start
                val top = Alignment.Top
                val formatter = time as TimeFormatter

                // outer Row
                val outerPolicy = RowMeasurePolicy(start, top)
                val outerKeyHash = composerImpl.compoundKeyHash
                val outerLocals = composerImpl.currentCompositionLocalMap
                val outerMaterialized = composerImpl.materialize(outerModifier)
                composerImpl.startReusableNode()
                if (composerImpl.inserting) {
                    composerImpl.createNode(constructor)
                } else {
                    composerImpl.useNode()
                }
                Updater<ComposeUiNode>(composerImpl).set(outerPolicy, setMeasurePolicy)
                Updater<ComposeUiNode>(composerImpl).set(outerLocals, setLocals)
                // Same key-hash rule as the Box, folded into one condition.
                if (composerImpl.inserting || composerImpl.rememberedValue() != outerKeyHash) {
                    composerImpl.updateRememberedValue(outerKeyHash); composerImpl.apply(outerKeyHash, setKeyHash)
                }
                Updater<ComposeUiNode>(composerImpl).set(outerMaterialized, setModifier)

                // Column
                val columnModifier = LayoutWeightElement(1.0f, true)
                // The column gets weight 1 in the outer row, so it takes all the remaining width;
                // it stacks the title row above the preview row.
                val columnPolicy = ColumnMeasurePolicy(Arrangement.Top, Alignment.Start)
                val columnKeyHash = composerImpl.compoundKeyHash
                val columnLocals = composerImpl.currentCompositionLocalMap
                val columnMaterialized = composerImpl.materialize(columnModifier)
                composerImpl.startReusableNode()
                if (composerImpl.inserting) {
                    composerImpl.createNode(constructor)
                } else {
                    composerImpl.useNode()
                }
                Updater<ComposeUiNode>(composerImpl).set(columnPolicy, setMeasurePolicy)
                Updater<ComposeUiNode>(composerImpl).set(columnLocals, setLocals)
                if (composerImpl.inserting || composerImpl.rememberedValue() != columnKeyHash) {
                    composerImpl.updateRememberedValue(columnKeyHash); composerImpl.apply(columnKeyHash, setKeyHash)
                }
                Updater<ComposeUiNode>(composerImpl).set(columnMaterialized, setModifier)

                // title Row
                val titleRowModifier = Modifier.fillMaxWidth(1.0f).heightIn(min = 21.dp)
                val centerVertically = Alignment.CenterVertically
                // The title row is at least 21 high and centres its children vertically.
                val titleRowPolicy = RowMeasurePolicy(start, centerVertically)
                val titleRowKeyHash = composerImpl.compoundKeyHash
                val titleRowLocals = composerImpl.currentCompositionLocalMap
                val titleRowMaterialized = composerImpl.materialize(titleRowModifier)
                composerImpl.startReusableNode()
                if (composerImpl.inserting) {
                    composerImpl.createNode(constructor)
                } else {
                    composerImpl.useNode()
                }
                Updater<ComposeUiNode>(composerImpl).set(titleRowPolicy, setMeasurePolicy)
                Updater<ComposeUiNode>(composerImpl).set(titleRowLocals, setLocals)
                if (composerImpl.inserting || composerImpl.rememberedValue() != titleRowKeyHash) {
                    composerImpl.updateRememberedValue(titleRowKeyHash); composerImpl.apply(titleRowKeyHash, setKeyHash)
                }
                Updater<ComposeUiNode>(composerImpl).set(titleRowMaterialized, setModifier)

                // title and tags Row
                val tagRowModifier = LayoutWeightElement(1.0f, true)
                // The inner row gets weight 1 inside the title row, so the publish time to its
                // right keeps its own width and the title side gives up space first.
                val tagRowPolicy = RowMeasurePolicy(start, centerVertically)
                val tagRowKeyHash = composerImpl.compoundKeyHash
                val tagRowLocals = composerImpl.currentCompositionLocalMap
                val tagRowMaterialized = composerImpl.materialize(tagRowModifier)
                composerImpl.startReusableNode()
                if (composerImpl.inserting) {
                    composerImpl.createNode(constructor)
                } else {
                    composerImpl.useNode()
                }
                Updater<ComposeUiNode>(composerImpl).set(tagRowPolicy, setMeasurePolicy)
                Updater<ComposeUiNode>(composerImpl).set(tagRowLocals, setLocals)
                if (composerImpl.inserting || composerImpl.rememberedValue() != tagRowKeyHash) {
                    composerImpl.updateRememberedValue(tagRowKeyHash); composerImpl.apply(tagRowKeyHash, setKeyHash)
                }
                Updater<ComposeUiNode>(composerImpl).set(tagRowMaterialized, setModifier)
                // Unread announcements use rowTitleUnread and colors.text; read ones use rowTitle
                // and colors.text2.
                val style = if (announcement.isUnread) ImType.rowTitleUnread else ImType.rowTitle
                val titleColor = if (announcement.isUnread) colors.text else colors.text2
                // With the weight fixed at 1.0, the positive check passes and the clamp leaves it
                // at 1.0. The title then fills whatever width the tags leave in the row.
                val titleWeight = 1.0f
                if (!(titleWeight > 0.0)) {
                    throw IllegalArgumentException("invalid weight $titleWeight; must be greater than zero")
                }
                val titleModifier = LayoutWeightElement(
                    if (titleWeight > Float.MAX_VALUE) Float.MAX_VALUE else titleWeight, false
                )
                (@Composable { Text(announcement.title, titleModifier, titleColor, overflow = TextOverflow.Ellipsis, maxLines = 1, style = style) } as (Composer, Int) -> Unit)(composerImpl, 0)
                (@Composable { Spacer(Modifier.width(8.dp)) } as (Composer, Int) -> Unit)(composerImpl, 0)
                // A replace group wraps the conditional tag so that the slot layout stays
                // consistent whether or not level is 2.
                composerImpl.startReplaceGroup(1047292775)
                // Only level 2 adds the '重要' tag plus a 4-wide gap; any other level shows just the
                // source tag.
                if (announcement.level == 2) {
                    (@Composable { ImTag("重要", true) } as (Composer, Int) -> Unit)(composerImpl, 0)
                    (@Composable { Spacer(Modifier.width(4.dp)) } as (Composer, Int) -> Unit)(composerImpl, 0)
                }
                composerImpl.endReplaceGroup()
                // A source of exactly "platform" selects '平台公告'; any other value, including empty,
                // selects '企业公告'.
                (@Composable { ImTag(if (announcement.source == "platform") "平台公告" else "企业公告", false) } as (Composer, Int) -> Unit)(composerImpl, 0)
                // Closes the title-and-tags row node.
                composerImpl.endNode()
                // The time follows the tag row with 8 of start padding; mask 14 leaves top, end
                // and bottom at their defaults.
                val publishedText = formatter.listTime(announcement.publishedAt, now)
                (@Composable { Text(publishedText, Modifier.padding(start = 8.dp), colors.text4, maxLines = 1, style = ImType.meta) } as (Composer, Int) -> Unit)(composerImpl, 0)
                // Closes the title row node.
                composerImpl.endNode()

                // preview Row
                val previewModifier = Modifier.fillMaxWidth(1.0f).padding(top = 6.dp)
                // The preview row sits 6 below the title row; mask 13 keeps only the top padding
                // explicit.
                val previewPolicy = RowMeasurePolicy(start, centerVertically)
                val previewKeyHash = composerImpl.compoundKeyHash
                val previewLocals = composerImpl.currentCompositionLocalMap
                val previewMaterialized = composerImpl.materialize(previewModifier)
                composerImpl.startReusableNode()
                if (composerImpl.inserting) {
                    composerImpl.createNode(constructor)
                } else {
                    composerImpl.useNode()
                }
                Updater<ComposeUiNode>(composerImpl).set(previewPolicy, setMeasurePolicy)
                Updater<ComposeUiNode>(composerImpl).set(previewLocals, setLocals)
                if (composerImpl.inserting || composerImpl.rememberedValue() != previewKeyHash) {
                    composerImpl.updateRememberedValue(previewKeyHash); composerImpl.apply(previewKeyHash, setKeyHash)
                }
                Updater<ComposeUiNode>(composerImpl).set(previewMaterialized, setModifier)
                // The preview text gets weight 1, so the unread dot keeps its place at the end of
                // the row.
                (@Composable { Text(bodyPreview, LayoutWeightElement(1.0f, true), colors.text3, overflow = TextOverflow.Ellipsis, maxLines = 1, style = ImType.caption) } as (Composer, Int) -> Unit)(composerImpl, 0)
                composerImpl.startReplaceGroup(386611507)
                // The spacer and the 8-wide ink-coloured circle exist only while isUnread() is
                // true, inside their own replace group.
                if (announcement.isUnread) {
                    // unread dot
                    (@Composable { Spacer(Modifier.width(8.dp)) } as (Composer, Int) -> Unit)(composerImpl, 0)
                    val dot = Modifier.size(8.dp).clip(CircleShape)
                    (@Composable { Box(dot.background(colors.ink)) } as (Composer, Int) -> Unit)(composerImpl, 0)
                }
                composerImpl.endReplaceGroup()
                // These close the preview row, then the column, then the outer row. The divider
                // comes after them, so it belongs to the Box and can align to its bottom-start
                // corner.
                composerImpl.endNode()
                composerImpl.endNode()
                composerImpl.endNode()
                (@Composable { Divider(with(BoxScopeInstance) { Modifier.align(Alignment.BottomStart) }) } as (Composer, Int) -> Unit)(composerImpl, 0)
                // Closes the Box node, then the branch's replace group.
                composerImpl.endNode()
                composerImpl.endReplaceGroup()
            }
            1 -> {
                // Items for this id are numeric user ids; a map with no entry for the id leaves
                // user null.
                val userId = (items[index] as Number).toLong()
                composerImpl.startReplaceGroup(-2064423062)
                val user = ((c as MutableState<*>).value as Map<Long, User>)[userId]
                // When there is no user, the name comes from the helper called with userId and
                // '用户'.
                val name = user?.name ?: "用户$userId"
                val content4: @Composable () -> Unit = { Avatar(name, userId, PERSON_AVATAR) }
                // The badge lambda is passed only for the event's organizer; every other row gets
                // null.
                val organizerBadge: (@Composable () -> Unit)? = if (userId == (time as CalendarEvent).organizerId)
                    { { RowScopeInstance.organizerTag() } } else null
                composerImpl.startReplaceGroup(-1633490746)
                val onSelect = onClick as (Long) -> Unit
                // The row click is rebuilt when the callback or the id changes.
                val clickChanged = composerImpl.changed(onSelect) or composerImpl.changed(userId)
                var rememberedClick = composerImpl.rememberedValue()
                if (clickChanged || rememberedClick === empty) {
                    rememberedClick = { onSelect(userId) }
                    composerImpl.updateRememberedValue(rememberedClick)
                }
                val onRowClick = rememberedClick as () -> Unit
                composerImpl.endReplaceGroup()
                (@Composable { PersonRow(name, content4, badge = organizerBadge, onClick = onRowClick) } as (Composer, Int) -> Unit)(composerImpl, 0)
                composerImpl.endReplaceGroup()
            }
            2 -> {
                // Items for id 2 are plain strings.
                val phrase = items[index] as String
                composerImpl.startReplaceGroup(24609790)
                val bodyStyle = ImType.body
                val colors3 = c as ImColors
                val modifier5 = Modifier.fillMaxWidth(1.0f).heightIn(min = 52.dp)
                composerImpl.startReplaceGroup(-1633490746)
                // The index slot's bits decide whether the lambda is rebuilt. Slot 0x20 (changed)
                // makes the result true directly. Slot 0x10 (same) gives 0x20 after the xor, which
                // is not above 32, so the lambda is reused. Other slot values leave the xor above
                // 32, and then changed(index) is asked.
                val indexBits = (dirty and 0x70) xor 0x30
                val tapChanged = (indexBits > 32 && composerImpl.changed(index)) || (dirty and 0x30) == 32
                var rememberedTap = composerImpl.rememberedValue()
                if (tapChanged || rememberedTap === empty) {
                    rememberedTap = QuickPhraseActionsSelect(index, onClick as MutableState<Int?>, 0)
                    composerImpl.updateRememberedValue(rememberedTap)
                }
                val onTap = rememberedTap as () -> Unit
                composerImpl.endReplaceGroup()
                composerImpl.startReplaceGroup(-1633490746)
                // Same test as for the tap: both gestures capture the index, so a phrase shown at
                // another position gets new lambdas.
                val longPressChanged = (indexBits > 32 && composerImpl.changed(index)) || (dirty and 0x30) == 32
                var rememberedLongPress = composerImpl.rememberedValue()
                if (longPressChanged || rememberedLongPress === empty) {
                    rememberedLongPress = QuickPhraseActionsSelect(index, time as MutableState<Int?>, 1)
                    composerImpl.updateRememberedValue(rememberedLongPress)
                }
                val onLongPress = rememberedLongPress as () -> Unit
                composerImpl.endReplaceGroup()
                // The 52-high row is clickable for both taps and long presses. Padding of
                // PAGE_GUTTER horizontally and 14 vertically is applied after the clickable, so
                // the touch area includes the padding.
                val rowModifier = modifier5.combinedClickable(onLongClick = onLongPress, onClick = onTap).padding(
                    PAGE_GUTTER, 14.dp
                )
                (@Composable { Text(phrase, rowModifier, colors3.text, style = bodyStyle) } as (Composer, Int) -> Unit)(composerImpl, 0)
                // Every phrase row is followed by a divider.
                (@Composable { Divider() } as (Composer, Int) -> Unit)(composerImpl, 0)
                composerImpl.endReplaceGroup()
            }
            3 -> {
                val row = items[index] as LookupRow
                composerImpl.startReplaceGroup(1438929278)
                val user = row.user
                // tag and note joined, skipping empty ones
                val parts = listOf(row.tag, row.note).filter { !it.isNullOrEmpty() }
                // Example: tag 'VIP' with an empty note gives 'VIP'; a non-empty note gives 'VIP ·
                // ' plus the note. When both are empty, imIdLabel(user) is used instead.
                var subtitle = parts.joinToString(" · ")
                if (subtitle.length == 0) {
                    subtitle = ProfileRules.imIdLabel(user)
                }
                val userId = user.userId
                // The group around the self check keeps slot positions stable whether or not the
                // click slot is created.
                composerImpl.startReplaceGroup(-369217832)
                val onOpen: (() -> Unit)?
                if (row.self) {
                    // The row marked self gets no open action, and no remembered click slot is
                    // created for it.
                    onOpen = null
                } else {
                    composerImpl.startReplaceGroup(-1633490746)
                    val onSelect = onClick as (User) -> Unit
                    val clickChanged = composerImpl.changed(onSelect) or composerImpl.changed(user)
                    var rememberedClick = composerImpl.rememberedValue()
                    if (clickChanged || rememberedClick === empty) {
                        rememberedClick = { onSelect(user) }
                        composerImpl.updateRememberedValue(rememberedClick)
                    }
                    onOpen = rememberedClick as () -> Unit
                    composerImpl.endReplaceGroup()
                }
                composerImpl.endReplaceGroup()
                // The trailing block is built anew on every composition from the row, user, colors
                // and state. rememberComposableLambda keeps one instance under its key and updates
                // it with the new block.
                val trailing: @Composable () -> Unit = { UserRowActions(user, c as ImColors, time as MutableState<*>) }
                (@Composable { im.app.ui.friends.PersonRow(user, userId, user.name, subtitle, onOpen, trailing) } as (Composer, Int) -> Unit)(composerImpl, 0)
                composerImpl.endReplaceGroup()
            }
            4 -> {
                // Items for id 4 are active meeting items; time holds the user map and c the state
                // handed to the click lambda.
                val item = items[index] as MeetingBoard.ActiveItem
                composerImpl.startReplaceGroup(-1415313469)
                val meeting = item.meeting
                val users = (time as MutableState<*>).value as Map<Long, User>
                val creatorId = meeting.hostId
                // The creator's name comes first from the meeting's members, then from the user
                // map, and only then from the helper called with creatorId.
                val creator = meeting.members.firstOrNull { it.userId == creatorId }
                val name = creator?.name ?: run {
                    val user = users[creatorId]
                    if (user != null) user.name else "用户$creatorId"
                }
                composerImpl.startReplaceGroup(-1746271574)
                // changedInstance compares the item by identity, so a new but equal item still
                // rebuilds the click lambda.
                val itemChanged = composerImpl.changedInstance(item)
                val entry = onClick as MeetingEntry
                val clickChanged = itemChanged or composerImpl.changed(entry)
                var rememberedClick = composerImpl.rememberedValue()
                if (clickChanged || rememberedClick === empty) {
                    rememberedClick = { entry.joinById(item.meeting.meetingId) }
                    composerImpl.updateRememberedValue(rememberedClick)
                }
                val onOpen = rememberedClick as () -> Unit
                composerImpl.endReplaceGroup()
                (@Composable { MeetingRow(meeting.title, name, R.drawable.ic_videocam_fill, onOpen) } as (Composer, Int) -> Unit)(composerImpl, 0)
                composerImpl.endReplaceGroup()
            }
            else -> {
                // Any classId outside 0 to 4 lands here. It expects User items, an OrgIndex in
                // time and an AccountSession in c.
                val user = items[index] as User
                composerImpl.startReplaceGroup(798914485)
                // An unknown mainDeptId gives a null department, and the department part is then
                // dropped from the subtitle.
                val department = (time as OrgIndex).byId[user.mainDeptId]
                val deptName = department?.name
                val imId = ProfileRules.imIdLabel(user)
                // Example: department 'Sales' with an empty imId label gives 'Sales'; no
                // department with label 'X' gives 'X'; neither gives an empty string.
                val subtitle = arrayOf(deptName, if (imId.length == 0) null else imId).filterNotNull().joinToString(" · ")
                val session = c as AccountSession
                composerImpl.startReplaceGroup(-1633490746)
                val onSelect = onClick as (User) -> Unit
                // The member click is rebuilt when the callback or the user changes.
                val clickChanged = composerImpl.changed(onSelect) or composerImpl.changed(user)
                var rememberedClick = composerImpl.rememberedValue()
                if (clickChanged || rememberedClick === empty) {
                    rememberedClick = { onSelect(user) }
                    composerImpl.updateRememberedValue(rememberedClick)
                }
                val onOpen = rememberedClick as () -> Unit
                composerImpl.endReplaceGroup()
                // Only the session's userId is taken from the session, and it is passed along with
                // the row's user.
                (@Composable { MemberRow(user, 0, false, subtitle, session.userId, onOpen) } as (Composer, Int) -> Unit)(composerImpl, 0)
                // Every member row is followed by a row divider.
                (@Composable { RowDivider() } as (Composer, Int) -> Unit)(composerImpl, 0)
                composerImpl.endReplaceGroup()
            }
        }
    }
}
