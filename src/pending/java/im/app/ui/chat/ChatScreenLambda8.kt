@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Implements seven callbacks behind one Function1 class: a text-selection menu handler, an SMS
 * code input handler, and lazy list or grid builders for chat messages, assistant items, grouped
 * media cells, org members and a loaded Loadable.Ready list. Each public constructor fixes a
 * classId and stores its captured values in field0 to field7. invoke branches on classId and casts
 * both the argument and those fields back to their types. The builder branches register one item
 * per list element with key and content-type providers and wrap the row lambda in
 * ComposableLambdaImpl. Constructor storage order and the field indexes read in invoke must stay
 * in step, because a mismatch only fails at runtime with a ClassCastException.
 */
package im.app.ui.chat

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.material3.`DatePickerKt$HorizontalMonthsList$1$2$1$1`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.`Navigator$navigate$1`
import im.app.AccountSession
import im.app.`AccountSession$$ExternalSyntheticLambda7`
import im.app.AppGraph
import im.app.push.`VendorPush$$ExternalSyntheticLambda1`
import im.app.ui.assistant.AssistantPageNav
import im.app.ui.assistant.`AssistantPagesKt$AssistantHistoryScreen$lambda$30$lambda$29$lambda$28$$inlined$itemsIndexed$default$3`
import im.app.ui.assistant.AssistantViewModel
import im.app.ui.assistant.`ComposableSingletons$AssistantPagesKt`
import im.app.ui.container.`OrgMemberPickerSheetKt$FriendList$1$1$1$1`
import im.app.ui.login.`LoginScreenKt$SmsCodeStep$submit$1`
import im.app.ui.me.`SettingsScreenKt$SettingsScreen$11$1$4`
import im.app.ui.media.`MediaPickerKt$AlbumList$lambda$164$lambda$163$$inlined$items$default$2`
import im.app.ui.org.`OrgTreeScreenKt$OrgTreeScreen$lambda$46$lambda$34$lambda$33$$inlined$items$default$3`
import im.app.ui.orgadmin.AdminRunner
import im.app.ui.orgadmin.Loadable
import im.app.ui.theme.ImColors
import im.app.wechat.`WeChat$$ExternalSyntheticLambda1`
import im.core.model.Message
import im.core.presentation.MediaCell
import im.core.presentation.MenuAction
import im.core.presentation.OrgIndex
import im.core.presentation.OrgManageScope
import im.core.presentation.TextSelection
import im.core.presentation.TimeFormatter
import im.core.protocol.ProtocolJson
import im.core.protocol.TextContent
import im.core.sync.SendChain
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// classId selects which of the merged lambdas this instance stands for; the captured values are stored positionally.
internal class ChatScreenLambda8 private constructor(private val classId: Int, private val field0: Any?, private val field1: Any?, private val field2: Any?, private val field3: Any?, private val field4: Any?, private val field5: Any?, private val field6: Any?, private val field7: Any?) : Function1<Any?, Any?> {
    /**
     * Stores the arguments in parameter order, so branch 0 reads visibleChars from field7 and
     * onAction from field6.
     */
    constructor(state: TextSelectState, sel: TextSelection.Range, text: String, onSelected: (MenuAction, String) -> Unit, msg: Message, hit: LinkHit, onAction: (MenuAction) -> Unit, visibleChars: MutableState<*>) : this(0, state, sel, text, onSelected, msg, hit, onAction, visibleChars)
    /**
     * Storage order differs from the parameter list: selectedState, menuState and formatter go to
     * field3 to field5, onOpen to field6 and loadingMore to field7, which is the layout branch 1
     * reads.
     */
    constructor(messages: SnapshotStateList<*>, scope: CoroutineScope, chain: SendChain, onOpen: Function1<*, *>, loadingMore: MutableState<Boolean>, selectedState: MutableState<*>, menuState: MutableState<*>, formatter: TimeFormatter) : this(1, messages, scope, chain, selectedState, menuState, formatter, onOpen, loadingMore)
    /**
     * onItemAction lands in field3 and currentId in field4, so branch 2 passes field4 before
     * field3 to keep the row lambda's argument order.
     */
    constructor(items: List<*>, model: AssistantViewModel, nav: AssistantPageNav, currentId: Long?, onItemAction: Function2<*, *, *>, onItemLongPress: Function2<*, *, *>, onSelect: Function1<*, *>, onDelete: Function1<*, *>) : this(2, items, model, nav, onItemAction, currentId, onItemLongPress, onSelect, onDelete)
    /**
     * onForward, onLocate and onToggle fill field2 to field4, results goes to field5, onOpen to
     * field6 and selection to field7.
     */
    constructor(groups: List<*>, colors: ImColors, onOpen: Function1<*, *>, onForward: Function1<*, *>, onLocate: Function1<*, *>, onToggle: Function1<*, *>, selection: MutableState<*>, results: HistoryResults) : this(3, groups, colors, onForward, onLocate, onToggle, results, onOpen, selection)
    /**
     * loading is stored last in field7, and code, error, phone, scope and graph fill field0 to
     * field4; onFinished is field5 and onSuccess is field6.
     */
    constructor(loading: MutableState<Boolean>, code: MutableState<String>, error: MutableState<String?>, scope: CoroutineScope, graph: AppGraph, phone: String, onSuccess: Function1<*, *>, onFinished: Function1<*, *>) : this(4, code, error, phone, scope, graph, onFinished, onSuccess, loading)
    /**
     * dialogState is stored in field5, onPick in field6 and expanded in field7, so branch 5 has to
     * pull expanded back out of order.
     */
    constructor(members: List<*>, scope: OrgManageScope, expanded: MutableState<*>, index: OrgIndex, selectedIds: Set<*>, session: AccountSession, onPick: Function1<*, *>, dialogState: MutableState<*>) : this(5, members, scope, index, selectedIds, session, dialogState, onPick, expanded)
    /**
     * dialogState and expanded are swapped relative to the parameter list, and the else branch
     * passes field7 before field6 to undo that.
     */
    constructor(ready: Loadable.Ready<*>, index: OrgIndex, format: SimpleDateFormat, colors: ImColors, runner: AdminRunner, session: AccountSession, expanded: MutableState<*>, dialogState: MutableState<*>) : this(6, ready, index, format, colors, runner, session, dialogState, expanded)

    /**
     * Every field is held as Any?, so these casts are unchecked; their correctness rests entirely
     * on which constructor set classId.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? = when (this.classId) {
        0 -> {
            textSelectionAction(
                arg as MenuAction, this.field0 as TextSelectState, this.field1 as TextSelection.Range, this.field2 as String,
                this.field3 as (MenuAction, String) -> Unit, this.field4 as Message, this.field5 as LinkHit,
                this.field6 as (MenuAction) -> Unit, this.field7 as MutableState<*>,
            )
            Unit
        }

        1 -> {
            val content = arg as LazyListIntervalContent
            val messages = this.field0 as SnapshotStateList<*>
            // Key and content type are derived per index from the same messages list that supplies
            // the item count.
            val key = `ChatInputBarKt$StickerPage$lambda$214$lambda$213$$inlined$items$default$2`(`AccountSession$$ExternalSyntheticLambda7`(0.toByte(), 10), messages, 4)
            val contentType = `ChatInputBarKt$StickerPage$lambda$214$lambda$213$$inlined$items$default$4`(messages, 6)
            val loadingMore = this.field7 as MutableState<Boolean>
            val itemContent = `AssistantPagesKt$AssistantHistoryScreen$lambda$30$lambda$29$lambda$28$$inlined$itemsIndexed$default$3`(messages, messages, this.field1 as CoroutineScope, this.field2 as SendChain, this.field6 as Function1<*, *>, loadingMore, this.field3 as MutableState<*>, this.field4 as MutableState<*>, this.field5 as TimeFormatter)
            content.items(messages.size, key, contentType, ComposableLambdaImpl(-1091073711, itemContent, true))
            // The loading row is appended after all messages only while loadingMore is true, and
            // reading the state here makes the list contents depend on it.
            if (loadingMore.value) {
                content.item(content = `ComposableSingletons$AssistantPagesKt`.`lambda$251452262`)
            }
            Unit
        }

        2 -> {
            val content = arg as LazyListIntervalContent
            val items = this.field0 as List<*>
            val key = `ChatInputBarKt$StickerPage$lambda$214$lambda$213$$inlined$items$default$2`(`VendorPush$$ExternalSyntheticLambda1`(16), items, 6)
            val contentType = `Navigator$navigate$1`(items, 17)
            val itemContent = `DatePickerKt$HorizontalMonthsList$1$2$1$1`(items, this.field1 as AssistantViewModel, this.field2 as AssistantPageNav, this.field4 as Long?, this.field3 as Function2<*, *, *>, this.field5 as Function2<*, *, *>, this.field6 as Function1<*, *>, this.field7 as Function1<*, *>, 2)
            // Adds one row per assistant item, keyed and typed from the same items list.
            content.items(items.size, key, contentType, ComposableLambdaImpl(-632812321, itemContent, true))
            Unit
        }

        3 -> {
            val content = arg as LazyGridIntervalContent
            // Each group contributes a header item followed by one item per cell, so groups and
            // cells keep their list order.
            for ((title, cells) in this.field0 as List<Pair<String, List<MediaCell>>>) {
                // Header keys carry an h- prefix and the title, so two groups with the same title
                // would produce the same key.
                content.item(key = "h-$title", span = `VendorPush$$ExternalSyntheticLambda1`(22), content = ComposableLambdaImpl(-136325680, `OrgMemberPickerSheetKt$FriendList$1$1$1$1`(title, 1), true))
                for (cell in cells) {
                    val itemContent = `SettingsScreenKt$SettingsScreen$11$1$4`(cell, this.field1 as ImColors, this.field6 as Function1<*, *>, this.field2 as Function1<*, *>, this.field3 as Function1<*, *>, this.field4 as Function1<*, *>, this.field7 as MutableState<*>)
                    // Cells are keyed by msgSeq. Compose requires lazy keys to be unique, so a
                    // message must not appear in more than one group.
                    content.item(key = cell.message.msgSeq, content = ComposableLambdaImpl(-757499103, itemContent, true))
                }
            }
            // The footer is always added last, even when groups is empty, and renders from the
            // HistoryResults in field5.
            val footer = `ChatHistoryScreensKt$FindHistoryScreen$2$3$1$3`(this.field5 as HistoryResults, 2)
            content.item(key = "footer", span = `VendorPush$$ExternalSyntheticLambda1`(23), content = ComposableLambdaImpl(-304838097, footer, true))
            Unit
        }

        4 -> {
            val input = arg as String
            val loading = this.field7 as MutableState<Boolean>
            // While a submission is loading, typed input is dropped and the code field does not
            // change.
            if (!loading.value) {
                // keep only digits, at most six of them
                val code = this.field0 as MutableState<String>
                // For input 12-34a567 the digits are 1234567, and the stored code becomes 123456.
                code.value = input.filter { it in '0'..'9' }.take(6)
                val error = this.field1 as MutableState<String?>
                // Any accepted edit clears the previous error message.
                error.value = null
                // Submission starts only at exactly six digits. loading is raised before launch,
                // so later input is ignored while it stays true.
                if (code.value.length == 6) {
                    val submitted = code.value
                    loading.value = true
                    error.value = null
                    // The coroutine receives the submitted code along with the code, error and
                    // loading states. field6 is onSuccess and field5 is onFinished.
                    val submit = `LoginScreenKt$SmsCodeStep$submit$1`(this.field4 as AppGraph, this.field2 as String, submitted, this.field6 as Function1<*, *>, this.field5 as Function1<*, *>, error, code, loading, null)
                    (this.field3 as CoroutineScope).launch(block = submit as suspend CoroutineScope.() -> Unit)
                }
            }
            Unit
        }

        5 -> {
            val content = arg as LazyListIntervalContent
            val members = this.field0 as List<*>
            val key = `MediaPickerKt$AlbumList$lambda$164$lambda$163$$inlined$items$default$2`(`WeChat$$ExternalSyntheticLambda1`(7), members, 11)
            val contentType = `OrgTreeScreenKt$OrgTreeScreen$lambda$46$lambda$34$lambda$33$$inlined$items$default$3`(members, 5)
            // Member rows get expanded from field7 ahead of the index, and dialogState from field5
            // after onPick.
            val itemContent = `DatePickerKt$HorizontalMonthsList$1$2$1$1`(members, this.field1 as OrgManageScope, this.field7 as MutableState<*>, this.field2 as OrgIndex, this.field3 as Set<*>, this.field4 as AccountSession, this.field6 as Function1<*, *>, this.field5 as MutableState<*>, 4)
            content.items(members.size, key, contentType, ComposableLambdaImpl(-632812321, itemContent, true))
            Unit
        }

        else -> {
            val content = arg as LazyListIntervalContent
            // The Ready value must be a List. This branch also handles classId 6 and any id not
            // matched above.
            val value = (this.field0 as Loadable.Ready<*>).value as List<*>
            val key = `MediaPickerKt$AlbumList$lambda$164$lambda$163$$inlined$items$default$2`(`WeChat$$ExternalSyntheticLambda1`(19), value, 12)
            val contentType = `OrgTreeScreenKt$OrgTreeScreen$lambda$46$lambda$34$lambda$33$$inlined$items$default$3`(value, 6)
            val itemContent = `DatePickerKt$HorizontalMonthsList$1$2$1$1`(value, this.field1 as OrgIndex, this.field2 as SimpleDateFormat, this.field3 as ImColors, this.field4 as AdminRunner, this.field5 as AccountSession, this.field7 as MutableState<*>, this.field6 as MutableState<*>, 5)
            content.items(value.size, key, contentType, ComposableLambdaImpl(-632812321, itemContent, true))
            Unit
        }
    }
}
