/*
 * Shows the signed-in account's feedback list as a full-screen Compose column: an app bar, then a
 * retry line, a loading view, an empty view or a paged lazy list. FeedbackListScreen gets its
 * FeedbackListViewModel from the current ViewModelStoreOwner and reads the view model's items and
 * failure flag to pick one of these four views. It hands each row a single reference time along
 * with the click callback. FeedbackRow lays out one entry as a tag and title line above a time and
 * status line, and FeedbackStatusTag maps the numeric status to a coloured label. Every function
 * saves its own arguments in the restart scope so the composer can run it again by itself.
 */
package im.app.ui.me.feedback

import androidx.camera.view.`PreviewView$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyListStateKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import coil3.size.DimensionKt
import coil3.util.UtilsKt
import com.jk.im.R
import im.app.AccountSession
import im.app.`AccountSession$$ExternalSyntheticLambda0`
import im.app.ui.chat.CardBubbleKt
import im.app.ui.components.ComponentsKt
import im.app.ui.components.StretchKt
import im.app.ui.container.`AppContainerScreenKt$$ExternalSyntheticLambda32`
import im.app.ui.me.feedback.`FeedbackListScreenKt$$ExternalSyntheticLambda2`
import im.app.ui.me.feedback.`FeedbackListScreenKt$FeedbackListScreen$2$1`
import im.app.ui.me.feedback.`FeedbackListScreenKt$FeedbackListScreen$3$2$1`
import im.app.ui.me.feedback.FeedbackListViewModel
import im.app.ui.media.`FileViewersKt$$ExternalSyntheticLambda0`
import im.app.ui.media.`MediaPickerKt$$ExternalSyntheticLambda34`
import im.app.ui.media.`PickPreviewKt$$ExternalSyntheticLambda6`
import im.app.ui.meeting.`MeetingScreensKt$$ExternalSyntheticLambda1`
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.theme.ThemeKt
import im.core.presentation.CardColor
import im.core.presentation.Feedbacks
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import im.data.network.FeedbackDto

/**
 * Renders the feedback screen for session; refresh asks for a reload, and onRefreshHandled is
 * handed to that reload's effect.
 */
@Suppress("UNCHECKED_CAST")
fun FeedbackListScreen(
    session: AccountSession?,
    onBack: () -> Unit,
    openDetail: (FeedbackDto) -> Unit,
    refresh: Boolean,
    onRefreshHandled: (() -> Unit)?,
    impl: ComposerImpl,
    changed: Int
) {
    impl.startRestartGroup(633993254)
    // Each parameter gets three bits in dirty: the higher bit marks it changed and the lower marks
    // it the same. The parameters in order are session (4/2), onBack (32/16), openDetail
    // (256/128), refresh (2048/1024) and onRefreshHandled (16384/8192).
    val dirty = changed or (if (impl.changedInstance(session)) 4 else 2) or
            (if (impl.changedInstance(onBack)) 32 else 16) or
            (if (impl.changedInstance(openDetail)) 256 else 128) or
            (if (impl.changed(refresh)) 2048 else 1024) or
            (if (impl.changedInstance(onRefreshHandled)) 16384 else 8192)
    // The mask keeps bit 0 and every "same" bit. If nothing changed, dirty is 2|16|128|1024|8192 =
    // 9362 and the body is skipped. If session changed, bit 2 replaces bit 1, the masked value
    // becomes 9360 and the body runs.
    if ((dirty and 0x2493) == 9362 && impl.skipping) {
        impl.skipToGroupEnd()
    } else {
        val empty = Composer.Empty
        impl.startReplaceGroup(1677653638)
        val colors = impl.consume(ThemeKt.LocalImColors) as ImColors
        impl.end(false)
        impl.startReplaceGroup(5004770)
        val sessionChanged = impl.changedInstance(session)
        // The factory is remembered and rebuilt only when the session instance changes, so the
        // initializer always closes over the current session.
        var factory = impl.rememberedValue()
        if (sessionChanged || factory === empty) {
            factory = `AccountSession$$ExternalSyntheticLambda0`(session, 7)
            impl.updateRememberedValue(factory)
        }
        val initializer = factory as Function1<Any?, FeedbackListViewModel>
        impl.end(false)
        impl.startReplaceableGroup(419377738)
        // Composition fails here when no ViewModelStoreOwner is provided. The owner also decides
        // how long the view model lives.
        val current = LocalViewModelStoreOwner.getCurrent(impl)
            ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        val modelClass = FeedbackListViewModel::class
        val ctx = InitializerViewModelFactoryBuilder()
        ctx.addInitializer(FeedbackListViewModel::class, initializer)
        val model: ViewModel = UtilsKt.viewModel(
            modelClass,
            current,
            null,
            ctx.build(),
            if (current is HasDefaultViewModelProviderFactory) current.defaultViewModelCreationExtras
            else CreationExtras.Empty,
            impl
        )
        impl.end(false)
        val viewModel = model as FeedbackListViewModel
        impl.startReplaceGroup(-1746271574)
        // (dirty and 0x1c00) == 2048 tests refresh's changed bit and (dirty and 0xe000) == 16384
        // tests onRefreshHandled's. A new view model also forces the effect lambda to be rebuilt.
        val effectChanged = ((dirty and 0x1c00) == 2048) or ((0xe000 and dirty) == 16384) or
                impl.changedInstance(viewModel)
        var effect = impl.rememberedValue()
        if (effectChanged || effect === empty) {
            effect = `FeedbackListScreenKt$FeedbackListScreen$2$1`(refresh, onRefreshHandled, viewModel, null)
            impl.updateRememberedValue(effect)
        }
        val refreshEffect = effect as Function2<Any?, Any?, Any?>
        impl.end(false)
        // The effect is keyed on refresh, so it is cancelled and relaunched each time that flag
        // flips. Changes to the other captured values alone do not restart it.
        AnchoredGroupPath.LaunchedEffect(impl, refresh, refreshEffect)
        val fillMax: FillElement = SizeKt.FillWholeMaxSize
        // The root column fills the whole screen and paints the theme surface colour behind every
        // state below the app bar.
        val background = ImageKt.background_bw27NRU(fillMax, colors.surface, ColorKt.RectangleShape)
        val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, impl, 0)
        val compoundKeyHash = impl.compoundKeyHash
        val localMap = impl.currentCompositionLocalScope()
        val materialized = Modifier_jvmKt.materializeModifier(impl, background)
        val constructor = ComposeUiNode.Constructor
        // Emits the root layout node. A new node is created on first insertion and the existing
        // one is reused afterwards. Measure policy, composition locals, key hash and modifier are
        // then written in that order, and the node is closed by end(true) after the state
        // branches.
        impl.startReusableNode()
        if (impl.inserting) {
            impl.createNode(constructor)
        } else {
            impl.useNode()
        }
        AnchoredGroupPath.set_impl(impl, columnPolicy, ComposeUiNode.SetMeasurePolicy)
        AnchoredGroupPath.set_impl(impl, localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written only on insertion or when it differs from the stored value,
        // which avoids a node update on every recomposition.
        if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
            `PreviewView$$ExternalSyntheticOutline0`.m(compoundKeyHash, impl, compoundKeyHash, setKeyHash)
        }
        AnchoredGroupPath.set_impl(impl, materialized, ComposeUiNode.SetModifier)
        ComponentsKt.SecondaryAppBar_WH_ejsw(
            "\u6211\u7684\u53cd\u9988", onBack, null, null, 0.0f, null, impl,
            (dirty and 0x70) or 6, 60
        )
        val items: List<*>? = viewModel.items
        // The retry line appears only when nothing has loaded and the view model reports failure.
        // Once items is non-null, a failure flag no longer hides the list.
        if (items == null && viewModel.failed) {
            impl.startReplaceGroup(-1876950644)
            impl.startReplaceGroup(5004770)
            val modelChanged = impl.changedInstance(viewModel)
            var retry = impl.rememberedValue()
            // The retry callback is cached per view model instance, so RetryLine sees a stable
            // lambda across recompositions.
            if (modelChanged || retry === empty) {
                retry = `FeedbackListScreenKt$$ExternalSyntheticLambda2`(viewModel, 0)
                impl.updateRememberedValue(retry)
            }
            val onRetry = retry as Function0<Unit>
            impl.end(false)
            RetryLine(6, impl, fillMax, onRetry)
            impl.end(false)
        } else if (items == null) {
            impl.startReplaceGroup(-1876948214)
            ComponentsKt.LoadingState(null, null, impl, 0, 3)
            impl.end(false)
        } else if (items.isEmpty()) {
            impl.startReplaceGroup(-1876946749)
            ComponentsKt.EmptyState(
                R.drawable.ic_help, "\u8fd8\u6ca1\u6709\u53cd\u9988", null, null, null, null,
                null, null, impl, 48, 252
            )
            impl.end(false)
        } else {
            impl.startReplaceGroup(1944287198)
            // The list state is remembered, so the scroll position survives recompositions of this
            // branch.
            val listState: LazyListState = LazyListStateKt.rememberLazyListState(0, 3, impl)
            impl.startReplaceGroup(1849434622)
            var derived = impl.rememberedValue()
            // The derived state has no key and is built once. This holds because listState is
            // itself remembered and keeps the same instance.
            if (derived === empty) {
                derived = AnchoredGroupPath.derivedStateOf(`FileViewersKt$$ExternalSyntheticLambda0`(listState, 6))
                impl.updateRememberedValue(derived)
            }
            val shouldLoadMore = derived as State<*>
            impl.end(false)
            val loadMore = shouldLoadMore.value as Boolean
            val count: Int = items.size
            impl.startReplaceGroup(-1633490746)
            val loadModelChanged = impl.changedInstance(viewModel)
            var loadEffect = impl.rememberedValue()
            if (loadModelChanged || loadEffect === empty) {
                // The effect receives the State object itself, not its current value, so it can
                // read later values while running.
                loadEffect = `FeedbackListScreenKt$FeedbackListScreen$3$2$1`(viewModel, shouldLoadMore, null)
                impl.updateRememberedValue(loadEffect)
            }
            val loadMoreEffect = loadEffect as Function2<Any?, Any?, Any?>
            impl.end(false)
            // Keyed on both the derived flag and the item count. It relaunches when the flag flips
            // or when a page arrives and count grows, even if the flag stays true.
            AnchoredGroupPath.LaunchedEffect(loadMore, count, loadMoreEffect, impl)
            // Reference time for the rows, taken anew whenever the list changes
            impl.startReplaceGroup(5004770)
            // impl.changed compares by equality, so a new list with equal contents keeps the old
            // stamp.
            val itemsChanged = impl.changed(items)
            var stamp = impl.rememberedValue()
            if (itemsChanged || stamp === empty) {
                stamp = System.currentTimeMillis()
                impl.updateRememberedValue(stamp)
            }
            // Every row measures its age against this one value. Their relative times therefore
            // stay fixed until items changes, rather than ticking on each recomposition.
            val now = (stamp as Number).toLong()
            impl.end(false)
            val listModifier = StretchKt.stretchOverscroll(fillMax)
            impl.startReplaceGroup(-1224400529)
            // The item content is rebuilt when the list instance, the reference time, openDetail
            // (bits 0x380 equal to 256), the view model or the colours change.
            val contentChanged = impl.changedInstance(items) or impl.changed(now) or ((dirty and 0x380) == 256) or
                    impl.changedInstance(viewModel) or impl.changed(colors)
            var content = impl.rememberedValue()
            if (contentChanged || content === empty) {
                val lambda = `MediaPickerKt$$ExternalSyntheticLambda34`(items, now, openDetail, viewModel, colors)
                impl.updateRememberedValue(lambda)
                content = lambda
            }
            val listContent = content as Function1<Any?, Unit>
            impl.end(false)
            DimensionKt.LazyColumn(listModifier, listState, null, false, null, null, null, false, listContent, impl, 0, 252)
            impl.end(false)
        }
        // Closes the root column node opened before the app bar; every branch above closes its own
        // replace group first.
        impl.end(true)
    }
    // The restart block reruns this function with the original changed value, not dirty, so change
    // detection starts fresh.
    val scope = impl.endRestartGroup()
    if (scope != null) {
        scope.block = `PickPreviewKt$$ExternalSyntheticLambda6`(session, onBack, openDetail, refresh, onRefreshHandled, changed)
    }
}

/**
 * Draws one clickable feedback entry. Its age is computed from dto.createdAt against the now
 * passed in, and a divider is drawn under it.
 */
fun FeedbackRow(dto: FeedbackDto, now: Long, onClick: () -> Unit, impl: ComposerImpl, changed: Int) {
    impl.startRestartGroup(-1825508852)
    // Skip test: mask 0x93 keeps bit 0 and the three "same" bits. An unchanged dto, now and
    // onClick give 2|16|128 = 146 and skip the body, and any changed argument sets a different bit
    // and fails the test.
    if (((changed or (if (impl.changedInstance(dto)) 4 else 2) or (if (impl.changed(now)) 32 else 16)
                or (if (impl.changedInstance(onClick)) 256 else 128)) and 0x93) != 146 || !impl.skipping
    ) {
        impl.startReplaceGroup(1677653638)
        val colors = impl.consume(ThemeKt.LocalImColors) as ImColors
        impl.end(false)
        // The whole full-width row is the click target, including the divider at the bottom.
        val clickable = ImageKt.`clickable_XHw0xAI$default`(
            SizeKt.fillMaxWidth(Modifier, 1.0f), false, null,
            null, onClick, 7
        )
        val gutter = ComponentsKt.PAGE_GUTTER
        // The outer column pads only its start by the gutter. The divider inside it is therefore
        // indented at the start but runs to the end edge.
        val startPadded = OffsetKt.`padding_qDBjuR0$default`(clickable, gutter, 0.0f, 0.0f, 0.0f, 14)
        val top = Arrangement.Top
        val start = Alignment.Start
        val outerPolicy = ColumnKt.columnMeasurePolicy(top, start, impl, 0)
        val outerKeyHash = impl.compoundKeyHash
        val outerLocals = impl.currentCompositionLocalScope()
        val outerModifier = Modifier_jvmKt.materializeModifier(impl, startPadded)
        val constructor = ComposeUiNode.Constructor
        impl.startReusableNode()
        if (impl.inserting) {
            impl.createNode(constructor)
        } else {
            impl.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
        AnchoredGroupPath.set_impl(impl, outerPolicy, setMeasurePolicy)
        val setLocals = ComposeUiNode.SetResolvedCompositionLocals
        AnchoredGroupPath.set_impl(impl, outerLocals, setLocals)
        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (impl.inserting || impl.rememberedValue() != outerKeyHash) {
            `PreviewView$$ExternalSyntheticOutline0`.m(outerKeyHash, impl, outerKeyHash, setKeyHash)
        }
        val setModifier = ComposeUiNode.SetModifier
        AnchoredGroupPath.set_impl(impl, outerModifier, setModifier)
        // The inner column has a minimum height of 72 and 12 of vertical padding. It also pads its
        // end by the gutter, so text stops short of the right edge while the divider does not.
        val minHeight = SizeKt.`heightIn_VpY3zN4$default`(SizeKt.fillMaxWidth(Modifier, 1.0f), 72f, 0.0f, 2)
        val vPadding = 12f
        val innerPadded = OffsetKt.`padding_qDBjuR0$default`(minHeight, 0.0f, vPadding, gutter, vPadding, 1)
        val innerPolicy = ColumnKt.columnMeasurePolicy(top, start, impl, 0)
        val innerKeyHash = impl.compoundKeyHash
        val innerLocals = impl.currentCompositionLocalScope()
        val innerModifier = Modifier_jvmKt.materializeModifier(impl, innerPadded)
        impl.startReusableNode()
        if (impl.inserting) {
            impl.createNode(constructor)
        } else {
            impl.useNode()
        }
        AnchoredGroupPath.set_impl(impl, innerPolicy, setMeasurePolicy)
        AnchoredGroupPath.set_impl(impl, innerLocals, setLocals)
        if (impl.inserting || impl.rememberedValue() != innerKeyHash) {
            `PreviewView$$ExternalSyntheticOutline0`.m(innerKeyHash, impl, innerKeyHash, setKeyHash)
        }
        AnchoredGroupPath.set_impl(impl, innerModifier, setModifier)
        val vertical = Alignment.CenterVertically
        // A row with centered vertical alignment holds the type tag, a fixed 8 spacer and the
        // title.
        val titlePolicy = RowKt.rowMeasurePolicy(Arrangement.Start, vertical, impl, 48)
        val titleKeyHash = impl.compoundKeyHash
        val titleLocals = impl.currentCompositionLocalScope()
        val titleModifier = Modifier_jvmKt.materializeModifier(impl, Modifier)
        impl.startReusableNode()
        if (impl.inserting) {
            impl.createNode(constructor)
        } else {
            impl.useNode()
        }
        AnchoredGroupPath.set_impl(impl, titlePolicy, setMeasurePolicy)
        AnchoredGroupPath.set_impl(impl, titleLocals, setLocals)
        if (impl.inserting || impl.rememberedValue() != titleKeyHash) {
            `PreviewView$$ExternalSyntheticOutline0`.m(titleKeyHash, impl, titleKeyHash, setKeyHash)
        }
        AnchoredGroupPath.set_impl(impl, titleModifier, setModifier)
        // A type of 2 selects the first label, and every other value, including unknown ones,
        // selects the second.
        ComponentsKt.ImTag(0, 6, impl, null, if (dto.type == 2) "\u5efa\u8bae" else "\u95ee\u9898", false)
        OffsetKt.Spacer(impl, SizeKt.width_3ABfNKs(Modifier, 8f))
        // The first non-blank line of the content, trimmed, is the row title
        val firstLine = dto.content.lineSequence().firstOrNull { !it.isBlank() }
        // Content that is empty or holds only blank lines yields an empty title, not null.
        val title = firstLine?.trim() ?: ""
        val rowTitle: TextStyle = ImType.rowTitle
        val textColor = colors.text
        TextKt.Text__4IGK_g(
            title, RowScope.`weight$default`(1.0f), textColor, 0L, null, 0L, null, 0L, 2, false, 1, 0,
            rowTitle, impl, 0, 1575984, 55288
        )
        // Closes the title row; the meta row below is a sibling inside the same inner column.
        impl.end(true)
        // The meta row sits 6 below the title line.
        val metaPadded = OffsetKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 6f, 0.0f, 0.0f, 13)
        val metaPolicy = RowKt.rowMeasurePolicy(Arrangement.Start, vertical, impl, 48)
        val metaKeyHash = impl.compoundKeyHash
        val metaLocals = impl.currentCompositionLocalScope()
        val metaModifier = Modifier_jvmKt.materializeModifier(impl, metaPadded)
        val metaConstructor = ComposeUiNode.Constructor
        impl.startReusableNode()
        if (impl.inserting) {
            impl.createNode(metaConstructor)
        } else {
            impl.useNode()
        }
        AnchoredGroupPath.set_impl(impl, metaPolicy, ComposeUiNode.SetMeasurePolicy)
        AnchoredGroupPath.set_impl(impl, metaLocals, ComposeUiNode.SetResolvedCompositionLocals)
        val metaSetKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (impl.inserting || impl.rememberedValue() != metaKeyHash) {
            `PreviewView$$ExternalSyntheticOutline0`.m(metaKeyHash, impl, metaKeyHash, metaSetKeyHash)
        }
        AnchoredGroupPath.set_impl(impl, metaModifier, ComposeUiNode.SetModifier)
        // The time text is derived from createdAt relative to the caller's reference time, not the
        // current clock.
        val time = Feedbacks.time(dto.createdAt, now)
        val caption: TextStyle = ImType.caption
        TextKt.Text__4IGK_g(
            time, RowScope.`weight$default`(1.0f), colors.text3, 0L, null, 0L, null, 0L, 0, false, 0, 0,
            caption, impl, 0, 1572864, 65528
        )
        FeedbackStatusTag(dto.status, 0, impl)
        impl.end(true)
        // The first end(true) closes the meta row and this one closes the inner column. The
        // divider therefore belongs to the outer column, which is closed after it.
        impl.end(true)
        ComponentsKt.Divider(null, impl, 0, 1)
        impl.end(true)
    } else {
        impl.skipToGroupEnd()
    }
    val scope = impl.endRestartGroup()
    if (scope != null) {
        // Restarting reuses the captured dto, now and onClick with the original changed bits.
        scope.block = `MeetingScreensKt$$ExternalSyntheticLambda1`(dto, now, onClick, changed, 3)
    }
}

/**
 * Shows a status label: a status of 2 gets the first label with the success colour, and any other
 * value gets the second label with the pending colour.
 */
fun FeedbackStatusTag(status: Int, changed: Int, impl: ComposerImpl) {
    impl.startRestartGroup(-859678451)
    // Only status's two bits and bit 0 are checked. An unchanged status gives 2, and the body is
    // skipped when the composer is skipping.
    if ((((if (impl.changed(status)) 4 else 2) or changed) and 3) == 2 && impl.skipping) {
        impl.skipToGroupEnd()
    } else {
        CardBubbleKt.StatusTag(
            if (status == 2) "\u5df2\u5904\u7406" else "\u5f85\u5904\u7406",
            if (status == 2) CardColor.SUCCESS else CardColor.PENDING,
            true,
            impl,
            384
        )
    }
    val scope = impl.endRestartGroup()
    if (scope != null) {
        // The restart block captures status and changed so this tag can recompose without its
        // parent.
        scope.block = `AppContainerScreenKt$$ExternalSyntheticLambda32`(status, changed, 1)
    }
}
