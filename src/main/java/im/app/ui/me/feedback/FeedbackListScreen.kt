/*
 * Shows the signed-in account's feedback list as a full-screen Compose column: an app bar, then a
 * retry line, a loading view, an empty view or a paged lazy list. FeedbackListScreen gets its
 * FeedbackListViewModel from the current ViewModelStoreOwner and reads the view model's items and
 * failure flag to pick one of these four views. It hands each row a single reference time along
 * with the click callback. FeedbackRow lays out one entry as a tag and title line above a time and
 * status line, and FeedbackStatusTag maps the numeric status to a coloured label. Every function
 * saves its own arguments in the restart scope so the composer can run it again by itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package im.app.ui.me.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import com.jk.im.R
import im.app.AccountSession
import im.app.AccountSessionLambda0
import im.app.RetryLine
import im.app.ui.chat.StatusTag
import im.app.ui.components.Divider
import im.app.ui.components.EmptyState
import im.app.ui.components.ImTag
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.stretchOverscroll
import im.app.ui.me.feedback.FeedbackListViewModel
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.CardColor
import im.core.presentation.Feedbacks
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import im.data.network.FeedbackDto
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.unit.dp

/**
 * Renders the feedback screen for session; refresh asks for a reload, and onRefreshHandled is
 * handed to that reload's effect.
 */
@Suppress("UNCHECKED_CAST")
internal fun FeedbackListScreen(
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
        val colors = impl.consume(LocalImColors) as ImColors
        impl.endReplaceGroup()
        impl.startReplaceGroup(5004770)
        val sessionChanged = impl.changedInstance(session)
        // The factory is remembered and rebuilt only when the session instance changes, so the
        // initializer always closes over the current session.
        var factory = impl.rememberedValue()
        if (sessionChanged || factory === empty) {
            factory = AccountSessionLambda0(session!!, 7)
            impl.updateRememberedValue(factory)
        }
        val initializer = factory as Function1<Any?, FeedbackListViewModel>
        impl.endReplaceGroup()
        impl.startReplaceableGroup(419377738)
        // Composition fails here when no ViewModelStoreOwner is provided. The owner also decides
        // how long the view model lives.
        val ownerOf: @Composable () -> ViewModelStoreOwner? = { androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner.current }
        val current = (ownerOf as (Composer, Int) -> ViewModelStoreOwner?)(impl, 0)
            ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        val modelClass = FeedbackListViewModel::class
        val ctx = InitializerViewModelFactoryBuilder()
        ctx.addInitializer(FeedbackListViewModel::class, initializer)
        val model: ViewModel = ViewModelProvider.create(
            current.viewModelStore,
            ctx.build(),
            if (current is HasDefaultViewModelProviderFactory) current.defaultViewModelCreationExtras
            else CreationExtras.Empty,
        )[modelClass]
        impl.endReplaceableGroup()
        val viewModel = model as FeedbackListViewModel
        impl.startReplaceGroup(-1746271574)
        // (dirty and 0x1c00) == 2048 tests refresh's changed bit and (dirty and 0xe000) == 16384
        // tests onRefreshHandled's. A new view model also forces the effect lambda to be rebuilt.
        val effectChanged = ((dirty and 0x1c00) == 2048) or ((0xe000 and dirty) == 16384) or
                impl.changedInstance(viewModel)
        var effect = impl.rememberedValue()
        if (effectChanged || effect === empty) {
            val signal: suspend CoroutineScope.() -> Unit = { viewModel.onRefreshSignal(refresh) { onRefreshHandled?.invoke() } }
            effect = signal
            impl.updateRememberedValue(effect)
        }
        val refreshEffect = effect as suspend CoroutineScope.() -> Unit
        impl.endReplaceGroup()
        // The effect is keyed on refresh, so it is cancelled and relaunched each time that flag
        // flips. Changes to the other captured values alone do not restart it.
        val launched1: @Composable (Any?, suspend CoroutineScope.() -> Unit) -> Unit = ::LaunchedEffect
        (launched1 as (Any?, Any?, Composer, Int) -> Unit)(refresh, refreshEffect, impl, 0)
        val fillMax: Modifier = Modifier.fillMaxSize()
        // The root column fills the whole screen and paints the theme surface colour behind every
        // state below the app bar.
        val background = fillMax.background(colors.surface, RectangleShape)
        val columnPolicy = ColumnMeasurePolicy(Arrangement.Top, Alignment.Start)
        val compoundKeyHash = impl.compoundKeyHash
        val localMap = impl.currentCompositionLocalMap
        val materialized = impl.materialize(background)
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
        Updater<ComposeUiNode>(impl).set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
        Updater<ComposeUiNode>(impl).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written only on insertion or when it differs from the stored value,
        // which avoids a node update on every recomposition.
        if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
            impl.updateRememberedValue(compoundKeyHash); impl.apply(compoundKeyHash, setKeyHash)
        }
        Updater<ComposeUiNode>(impl).set(materialized, ComposeUiNode.SetModifier)
        (@androidx.compose.runtime.Composable { SecondaryAppBar("\u6211\u7684\u53cd\u9988", onBack, null, null, 0.dp, null) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, (dirty and 0x70) or 6)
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
                retry = feedbackRetryAction(viewModel)
                impl.updateRememberedValue(retry)
            }
            val onRetry = retry as Function0<Unit>
            impl.endReplaceGroup()
            (::RetryLine as (Any?, Any?, Composer, Int) -> Unit)(fillMax, onRetry, impl, 6)
            impl.endReplaceGroup()
        } else if (items == null) {
            impl.startReplaceGroup(-1876948214)
            (@androidx.compose.runtime.Composable { LoadingState(null, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 0)
            impl.endReplaceGroup()
        } else if (items.isEmpty()) {
            impl.startReplaceGroup(-1876946749)
            (@androidx.compose.runtime.Composable { EmptyState(R.drawable.ic_help, "\u8fd8\u6ca1\u6709\u53cd\u9988", null, null, null, Modifier,
                null, null) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 48)
            impl.endReplaceGroup()
        } else {
            impl.startReplaceGroup(1944287198)
            // The list state is remembered, so the scroll position survives recompositions of this
            // branch.
            val rememberList: @Composable (Int, Int) -> LazyListState = { a, b -> rememberLazyListState(a, b) }
            val listState: LazyListState = (rememberList as (Int, Int, Composer, Int) -> LazyListState)(0, 0, impl, 0)
            impl.startReplaceGroup(1849434622)
            var derived = impl.rememberedValue()
            // The derived state has no key and is built once. This holds because listState is
            // itself remembered and keeps the same instance.
            if (derived === empty) {
                derived = derivedStateOf {
                    val info = listState.layoutInfo
                    info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
                }
                impl.updateRememberedValue(derived)
            }
            val shouldLoadMore = derived as State<*>
            impl.endReplaceGroup()
            val loadMore = shouldLoadMore.value as Boolean
            val count: Int = items.size
            impl.startReplaceGroup(-1633490746)
            val loadModelChanged = impl.changedInstance(viewModel)
            var loadEffect = impl.rememberedValue()
            if (loadModelChanged || loadEffect === empty) {
                // The effect receives the State object itself, not its current value, so it can
                // read later values while running.
                val atEnd: suspend CoroutineScope.() -> Unit = { viewModel.loadMoreAtEnd(shouldLoadMore as State<Boolean>) }
                loadEffect = atEnd
                impl.updateRememberedValue(loadEffect)
            }
            val loadMoreEffect = loadEffect as suspend CoroutineScope.() -> Unit
            impl.endReplaceGroup()
            // Keyed on both the derived flag and the item count. It relaunches when the flag flips
            // or when a page arrives and count grows, even if the flag stays true.
            val launched2: @Composable (Any?, Any?, suspend CoroutineScope.() -> Unit) -> Unit = ::LaunchedEffect
            (launched2 as (Any?, Any?, Any?, Composer, Int) -> Unit)(loadMore, count, loadMoreEffect, impl, 0)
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
            impl.endReplaceGroup()
            val stretch: @Composable (Modifier) -> Modifier = { it.stretchOverscroll() }
            val listModifier = (stretch as (Modifier, Composer, Int) -> Modifier)(fillMax, impl, 0)
            impl.startReplaceGroup(-1224400529)
            // The item content is rebuilt when the list instance, the reference time, openDetail
            // (bits 0x380 equal to 256), the view model or the colours change.
            val contentChanged = impl.changedInstance(items) or impl.changed(now) or ((dirty and 0x380) == 256) or
                    impl.changedInstance(viewModel) or impl.changed(colors)
            var content = impl.rememberedValue()
            if (contentChanged || content === empty) {
                val lambda: LazyListScope.() -> Unit = {
                    items(items as List<FeedbackDto>, key = { it.feedbackId }) { dto ->
                        FeedbackRow(dto, now, { openDetail(dto) }, currentComposer as ComposerImpl, 0)
                    }
                }
                impl.updateRememberedValue(lambda)
                content = lambda
            }
            val listContent = content as LazyListScope.() -> Unit
            impl.endReplaceGroup()
            (@Composable { LazyColumn(listModifier, listState, content = listContent) } as (Composer, Int) -> Unit)(impl, 0)
            impl.endReplaceGroup()
        }
        // Closes the root column node opened before the app bar; every branch above closes its own
        // replace group first.
        impl.endNode()
    }
    // The restart block reruns this function with the original changed value, not dirty, so change
    // detection starts fresh.
    val scope = impl.endRestartGroup()
    if (scope != null) {
        scope.updateScope { c, _ -> FeedbackListScreen(session, onBack, openDetail, refresh, onRefreshHandled, c as ComposerImpl, updateChangedFlags(changed or 1)) }
    }
}

/**
 * Draws one clickable feedback entry. Its age is computed from dto.createdAt against the now
 * passed in, and a divider is drawn under it.
 */
internal fun FeedbackRow(dto: FeedbackDto, now: Long, onClick: () -> Unit, impl: ComposerImpl, changed: Int) {
    impl.startRestartGroup(-1825508852)
    // Skip test: mask 0x93 keeps bit 0 and the three "same" bits. An unchanged dto, now and
    // onClick give 2|16|128 = 146 and skip the body, and any changed argument sets a different bit
    // and fails the test.
    if (((changed or (if (impl.changedInstance(dto)) 4 else 2) or (if (impl.changed(now)) 32 else 16)
                or (if (impl.changedInstance(onClick)) 256 else 128)) and 0x93) != 146 || !impl.skipping
    ) {
        impl.startReplaceGroup(1677653638)
        val colors = impl.consume(LocalImColors) as ImColors
        impl.endReplaceGroup()
        // The whole full-width row is the click target, including the divider at the bottom.
        val clickable = Modifier.fillMaxWidth().clickable(onClick = onClick)
        val gutter = PAGE_GUTTER
        // The outer column pads only its start by the gutter. The divider inside it is therefore
        // indented at the start but runs to the end edge.
        val startPadded = clickable.padding(start = gutter)
        val top = Arrangement.Top
        val start = Alignment.Start
        val outerPolicy = ColumnMeasurePolicy(top, start)
        val outerKeyHash = impl.compoundKeyHash
        val outerLocals = impl.currentCompositionLocalMap
        val outerModifier = impl.materialize(startPadded)
        val constructor = ComposeUiNode.Constructor
        impl.startReusableNode()
        if (impl.inserting) {
            impl.createNode(constructor)
        } else {
            impl.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
        Updater<ComposeUiNode>(impl).set(outerPolicy, setMeasurePolicy)
        val setLocals = ComposeUiNode.SetResolvedCompositionLocals
        Updater<ComposeUiNode>(impl).set(outerLocals, setLocals)
        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (impl.inserting || impl.rememberedValue() != outerKeyHash) {
            impl.updateRememberedValue(outerKeyHash); impl.apply(outerKeyHash, setKeyHash)
        }
        val setModifier = ComposeUiNode.SetModifier
        Updater<ComposeUiNode>(impl).set(outerModifier, setModifier)
        // The inner column has a minimum height of 72 and 12 of vertical padding. It also pads its
        // end by the gutter, so text stops short of the right edge while the divider does not.
        val minHeight = Modifier.fillMaxWidth().heightIn(min = 72.dp)
        val vPadding = 12.dp
        val innerPadded = minHeight.padding(top = vPadding, end = gutter, bottom = vPadding)
        val innerPolicy = ColumnMeasurePolicy(top, start)
        val innerKeyHash = impl.compoundKeyHash
        val innerLocals = impl.currentCompositionLocalMap
        val innerModifier = impl.materialize(innerPadded)
        impl.startReusableNode()
        if (impl.inserting) {
            impl.createNode(constructor)
        } else {
            impl.useNode()
        }
        Updater<ComposeUiNode>(impl).set(innerPolicy, setMeasurePolicy)
        Updater<ComposeUiNode>(impl).set(innerLocals, setLocals)
        if (impl.inserting || impl.rememberedValue() != innerKeyHash) {
            impl.updateRememberedValue(innerKeyHash); impl.apply(innerKeyHash, setKeyHash)
        }
        Updater<ComposeUiNode>(impl).set(innerModifier, setModifier)
        val vertical = Alignment.CenterVertically
        // A row with centered vertical alignment holds the type tag, a fixed 8 spacer and the
        // title.
        val titlePolicy = RowMeasurePolicy(Arrangement.Start, vertical)
        val titleKeyHash = impl.compoundKeyHash
        val titleLocals = impl.currentCompositionLocalMap
        val titleModifier = impl.materialize(Modifier)
        impl.startReusableNode()
        if (impl.inserting) {
            impl.createNode(constructor)
        } else {
            impl.useNode()
        }
        Updater<ComposeUiNode>(impl).set(titlePolicy, setMeasurePolicy)
        Updater<ComposeUiNode>(impl).set(titleLocals, setLocals)
        if (impl.inserting || impl.rememberedValue() != titleKeyHash) {
            impl.updateRememberedValue(titleKeyHash); impl.apply(titleKeyHash, setKeyHash)
        }
        Updater<ComposeUiNode>(impl).set(titleModifier, setModifier)
        // A type of 2 selects the first label, and every other value, including unknown ones,
        // selects the second.
        (@androidx.compose.runtime.Composable { ImTag(if (dto.type == 2) "\u5efa\u8bae" else "\u95ee\u9898", false, Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 0)
        (::Spacer as (Modifier, Composer, Int) -> Unit)(Modifier.width(8.dp), impl, 0)
        // The first non-blank line of the content, trimmed, is the row title
        val firstLine = dto.content.lineSequence().firstOrNull { !it.isBlank() }
        // Content that is empty or holds only blank lines yields an empty title, not null.
        val title = firstLine?.trim() ?: ""
        val rowTitle: TextStyle = ImType.rowTitle
        val textColor = colors.text
        val rowText = { t: String, m: Modifier, c: androidx.compose.ui.graphics.Color, n: Int, st: TextStyle ->
            @Composable { Text(t, m, color = c, overflow = TextOverflow.Ellipsis, maxLines = n, style = st) } as (Composer, Int) -> Unit
        }
        rowText(title, with(RowScopeInstance) { Modifier.weight(1.0f) }, textColor, 1, rowTitle)(impl, 0)
        // Closes the title row; the meta row below is a sibling inside the same inner column.
        impl.endNode()
        // The meta row sits 6 below the title line.
        val metaPadded = Modifier.padding(top = 6.dp)
        val metaPolicy = RowMeasurePolicy(Arrangement.Start, vertical)
        val metaKeyHash = impl.compoundKeyHash
        val metaLocals = impl.currentCompositionLocalMap
        val metaModifier = impl.materialize(metaPadded)
        val metaConstructor = ComposeUiNode.Constructor
        impl.startReusableNode()
        if (impl.inserting) {
            impl.createNode(metaConstructor)
        } else {
            impl.useNode()
        }
        Updater<ComposeUiNode>(impl).set(metaPolicy, ComposeUiNode.SetMeasurePolicy)
        Updater<ComposeUiNode>(impl).set(metaLocals, ComposeUiNode.SetResolvedCompositionLocals)
        val metaSetKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (impl.inserting || impl.rememberedValue() != metaKeyHash) {
            impl.updateRememberedValue(metaKeyHash); impl.apply(metaKeyHash, metaSetKeyHash)
        }
        Updater<ComposeUiNode>(impl).set(metaModifier, ComposeUiNode.SetModifier)
        // The time text is derived from createdAt relative to the caller's reference time, not the
        // current clock.
        val time = Feedbacks.time(dto.createdAt, now)
        val caption: TextStyle = ImType.caption
        rowText(time, with(RowScopeInstance) { Modifier.weight(1.0f) }, colors.text3, Int.MAX_VALUE, caption)(impl, 0)
        FeedbackStatusTag(dto.status, 0, impl)
        impl.endNode()
        // The first end(true) closes the meta row and this one closes the inner column. The
        // divider therefore belongs to the outer column, which is closed after it.
        impl.endNode()
        (@androidx.compose.runtime.Composable { Divider(Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, 0)
        impl.endNode()
    } else {
        impl.skipToGroupEnd()
    }
    val scope = impl.endRestartGroup()
    if (scope != null) {
        // Restarting reuses the captured dto, now and onClick with the original changed bits.
        scope.updateScope { c, _ -> FeedbackRow(dto, now, onClick, c as ComposerImpl, updateChangedFlags(changed or 1)) }
    }
}

/**
 * Shows a status label: a status of 2 gets the first label with the success colour, and any other
 * value gets the second label with the pending colour.
 */
internal fun FeedbackStatusTag(status: Int, changed: Int, impl: ComposerImpl) {
    impl.startRestartGroup(-859678451)
    // Only status's two bits and bit 0 are checked. An unchanged status gives 2, and the body is
    // skipped when the composer is skipping.
    if ((((if (impl.changed(status)) 4 else 2) or changed) and 3) == 2 && impl.skipping) {
        impl.skipToGroupEnd()
    } else {
        (::StatusTag as (Any?, Any?, Any?, Composer, Int) -> Unit)(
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
        scope.updateScope { c, _ -> FeedbackStatusTag(status, updateChangedFlags(changed or 1), c as ComposerImpl) }
    }
}
