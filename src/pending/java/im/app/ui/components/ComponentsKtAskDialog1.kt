/*
 * Emits the body of a dialog card: a fixed-width card with capped height, clipped and filled with
 * the surface color. It holds a column with a scrolling text area (optional title, body and custom
 * content), a divider and a button area. The button area is either stacked full-width confirm and
 * dismiss rows, or one row with an optional dismiss button, a separator and the confirm button.
 * All inputs arrive as captured fields. invoke emits layout nodes straight through the composer,
 * and each node it opens must be closed by a matching end(true), while each replace group closes
 * with end(false).
 */
package im.app.ui.components

import androidx.camera.view.`PreviewView$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

import com.vivo.push.g.`c$$ExternalSyntheticOutline0`

import im.app.AppProcess
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType

/**
 * Every input is captured at construction and read only inside invoke. `$dismissText` may be null
 * only in the side-by-side layout, because the stacked layout reads it with !! and throws a
 * NullPointerException when it is null.
 */
class ComponentsKtAskDialog1(
    @JvmField val `$maxHeight`: Float,
    @JvmField val `$c`: ImColors,
    @JvmField val `$confirmEnabled`: Boolean,
    @JvmField val `$danger`: Boolean,
    @JvmField val `$stacked`: Boolean,
    @JvmField val `$onConfirm`: Function0<Unit>,
    @JvmField val `$onDismiss`: Function0<Unit>,
    @JvmField val `$title`: String?,
    @JvmField val `$body`: String?,
    @JvmField val `$content`: Function2<Any?, Any?, Any?>?,
    @JvmField val `$confirmText`: String,
    @JvmField val `$confirmStyle`: TextStyle,
    @JvmField val `$dismissText`: String?,
) : (Any?, Any?) -> Any? {

    /**
     * The low two bits of changed decide skipping. With value 2 (binary 10) and a composer that
     * can skip, the whole card is skipped. With 3 or 0 the card is emitted again.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val impl = composer as ComposerImpl
        if (((changed as Number).toInt() and 3) == 2 && impl.skipping) {
            impl.skipToGroupEnd()
        } else {
            val companion = Modifier.Companion
            // Width is fixed to ASK_DIALOG_WIDTH, and height may grow from 0 up to `$maxHeight`.
            // The clip to the card radius comes after sizing, so the rounded corners follow the
            // final box.
            val modifier = ClipKt.clip(SizeKt.`heightIn_VpY3zN4$default`(SizeKt.width_3ABfNKs(companion,
                    ComponentsKt.ASK_DIALOG_WIDTH), 0.0f, `$maxHeight`, 1),
                    RoundedCornerShapeKt.RoundedCornerShape_0680j_4(ImRadius.card))
            val colors = `$c`
            val surface = colors.surface
            val rectangleShape = ColorKt.RectangleShape
            // The background is added after the clip, so the surface color is painted inside the
            // rounded outline even though its own shape is a rectangle.
            val modifier1 = ImageKt.background_bw27NRU(modifier, surface, rectangleShape)
            val top = Arrangement.Top
            // Outer column: scrollable text area, then the button area
            val policy = ColumnKt.columnMeasurePolicy(top, Alignment.Start, impl, 0)
            val compoundKeyHash = impl.compoundKeyHash
            val map = impl.currentCompositionLocalScope()
            val modifier2 = Modifier_jvmKt.materializeModifier(impl, modifier1)
            val constructor = ComposeUiNode.Constructor
            // Each layout node is built in the same order. The key hash and composition locals are
            // read before the node starts. A new node is created on first insert and reused
            // otherwise. Then the measure policy, locals, key hash and modifier are set on it.
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            AnchoredGroupPath.set_impl(impl, policy, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(impl, map, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written only on insert or when it differs from the remembered one,
            // so an unchanged hash is not set again on recomposition.
            if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                `PreviewView$$ExternalSyntheticOutline0`.m(compoundKeyHash, impl, compoundKeyHash, setKeyHash)
            }
            val setModifier = ComposeUiNode.SetModifier
            AnchoredGroupPath.set_impl(impl, modifier2, setModifier)
            val modifier3 = SizeKt.fillMaxWidth(companion, 1.0f)
            // A weight must be above zero. With the constant 1.0 this check always passes.
            if (!(1.0f > 0.0)) {
                throw IllegalArgumentException("invalid weight 1.0; must be greater than zero")
            }
            // Weight 1 gives the text area only the height left after the divider and buttons are
            // measured. Under the `$maxHeight` cap, long text scrolls while the buttons stay
            // visible.
            val modifier4 = ImageKt.`verticalScroll$default`(modifier3.then(LayoutWeightElement(1.0f, false)),
                    ImageKt.rememberScrollState(impl))
            val horizontalPadding = 22f
            // Padding is 22 left and right, 24 top and 20 bottom. It comes after verticalScroll,
            // so it belongs to the scrolled content and moves with it.
            val modifier5 = OffsetKt.padding_qDBjuR0(modifier4, horizontalPadding, 24f, horizontalPadding, 20f)
            val policy1 = ColumnKt.columnMeasurePolicy(top, Alignment.CenterHorizontally, impl, 48)
            val compoundKeyHash1 = impl.compoundKeyHash
            val map1 = impl.currentCompositionLocalScope()
            val modifier6 = Modifier_jvmKt.materializeModifier(impl, modifier5)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, policy1, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, map1, setLocals)
            if (impl.inserting || impl.rememberedValue() != compoundKeyHash1) {
                `PreviewView$$ExternalSyntheticOutline0`.m(compoundKeyHash1, impl, compoundKeyHash1, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, modifier6, setModifier)
            // Each optional section gets its own replace group, closed with end(false) even when
            // the section emits nothing. This way a title appearing or disappearing does not shift
            // the slots of the body or content.
            impl.startReplaceGroup(1516916094)
            val title = `$title`
            if (title != null) {
                val head = ImType.head
                val align = TextAlign(3)
                TextKt.Text__4IGK_g(title, null, colors.text, 0L, null, 0L, align, 0L, 0, false, 0, 0, head, impl, 0,
                        1572864, 65018)
            }
            impl.end(false)
            impl.startReplaceGroup(1516920152)
            // text starts as the primary color and serves as the body color when there is no
            // title. It is reassigned below to become the confirm label color.
            var text = colors.text
            val body = `$body`
            if (body != null) {
                // Without a title the body takes the larger style and the primary text color
                val untitled = title == null
                // An untitled body uses a copy of panel built with AppProcess.getSp(24). A titled
                // body uses a copy of caption built with AppProcess.getSp(22).
                val style = if (untitled)
                    TextStyle.`copy_p1EtxEg$default`(ImType.panel, 0L, 0L, null, null, 0L, null,
                            AppProcess.getSp(24), null, 16646143)
                else
                    TextStyle.`copy_p1EtxEg$default`(ImType.caption, 0L, 0L, null, null, 0L, null,
                            AppProcess.getSp(22), null, 16646143)
                val bodyColor = if (untitled) text else colors.text3
                TextKt.Text__4IGK_g(body,
                        OffsetKt.`padding_qDBjuR0$default`(companion, 0.0f, if (title != null) 8f else 0f, 0.0f, 0.0f, 13),
                        bodyColor, 0L, null, 0L, TextAlign(3), 0L, 0, false, 0, 0, style, impl, 0, 0, 65016)
            }
            impl.end(false)
            impl.startReplaceGroup(1516936534)
            val content = `$content`
            if (content != null) {
                // Custom content follows a spacer 14 high and is invoked with the composer and 0
                // as its flags, inside the same centered column.
                OffsetKt.Spacer(impl, SizeKt.height_3ABfNKs(companion, 14f))
                content.invoke(impl, 0)
            }
            // The first end closes the content replace group. The second, with true, closes the
            // scrolling column node, so the divider below lands in the outer column between the
            // text and the buttons.
            impl.end(false)
            impl.end(true)
            ComponentsKt.Divider(null, impl, 0, 1)
            val confirmEnabled = `$confirmEnabled`
            // Confirm color: disabled gives text5, enabled with danger gives danger, and otherwise
            // the primary text color is kept. Disabled wins, so confirmEnabled false with danger
            // true still gives text5.
            if (!confirmEnabled) {
                text = colors.text5
            } else if (`$danger`) {
                text = colors.danger
            }
            val alignment = Alignment.Center
            val style = `$confirmStyle`
            val stacked = `$stacked`
            val onConfirm = `$onConfirm`
            val onDismiss = `$onDismiss`
            val confirmText = `$confirmText`
            val dismissText = `$dismissText`
            // The two layouts use different replace group keys, so switching `$stacked` replaces
            // the button area rather than matching it against the other layout's nodes.
            if (stacked) {
                // Full-width buttons, confirm above dismiss
                impl.startReplaceGroup(1596471145)
                val modifier7 = SizeKt.fillMaxWidth(companion, 1.0f)
                val buttonMinHeight = 48f
                // The confirm row is at least 48 high and is clickable only when confirmEnabled,
                // calling onConfirm. Its padding of 16 horizontal and 12 vertical comes after
                // clickable, so the padding lies inside the touch area.
                val modifier8 = ImageKt.`clickable_XHw0xAI$default`(SizeKt.`heightIn_VpY3zN4$default`(modifier7,
                        buttonMinHeight, 0.0f, 2), confirmEnabled, null, null, onConfirm, 6)
                val buttonPaddingH = 16f
                val buttonPaddingV = 12f
                val modifier9 = OffsetKt.padding_VpY3zN4(modifier8, buttonPaddingH, buttonPaddingV)
                val policy2 = BoxKt.maybeCachedBoxMeasurePolicy(alignment, false)
                val compoundKeyHash2 = impl.compoundKeyHash
                val map2 = impl.currentCompositionLocalScope()
                val modifier10 = Modifier_jvmKt.materializeModifier(impl, modifier9)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                AnchoredGroupPath.set_impl(impl, policy2, setMeasurePolicy)
                AnchoredGroupPath.set_impl(impl, map2, setLocals)
                if (impl.inserting || impl.rememberedValue() != compoundKeyHash2) {
                    `PreviewView$$ExternalSyntheticOutline0`.m(compoundKeyHash2, impl, compoundKeyHash2, setKeyHash)
                }
                AnchoredGroupPath.set_impl(impl, modifier10, setModifier)
                TextKt.Text__4IGK_g(confirmText, null, text, 0L, null, 0L, TextAlign(3), 0L, 0, false, 0, 0, style, impl, 0,
                        0, 65018)
                impl.end(true)
                // A divider separates the confirm row from the dismiss row below it.
                ComponentsKt.Divider(null, impl, 0, 1)
                // The dismiss row repeats the confirm row's size and padding, but it calls
                // onDismiss and draws dismissText in text2 with the panel style.
                val modifier11 = OffsetKt.padding_VpY3zN4(ImageKt.`clickable_XHw0xAI$default`(SizeKt.`heightIn_VpY3zN4$default`(SizeKt.fillMaxWidth(companion,
                        1.0f), buttonMinHeight, 0.0f, 2), false, null, null, onDismiss, 7), buttonPaddingH, buttonPaddingV)
                val policy3 = BoxKt.maybeCachedBoxMeasurePolicy(alignment, false)
                val compoundKeyHash3 = impl.compoundKeyHash
                val map3 = impl.currentCompositionLocalScope()
                val modifier12 = Modifier_jvmKt.materializeModifier(impl, modifier11)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                AnchoredGroupPath.set_impl(impl, policy3, setMeasurePolicy)
                AnchoredGroupPath.set_impl(impl, map3, setLocals)
                if (impl.inserting || impl.rememberedValue() != compoundKeyHash3) {
                    `PreviewView$$ExternalSyntheticOutline0`.m(compoundKeyHash3, impl, compoundKeyHash3, setKeyHash)
                }
                AnchoredGroupPath.set_impl(impl, modifier12, setModifier)
                val panel = ImType.panel
                val align = TextAlign(3)
                TextKt.Text__4IGK_g(dismissText!!, null, colors.text2, 0L, null, 0L, align, 0L, 0, false, 0, 0, panel, impl, 0,
                        1572864, 65018)
                // end(true) closes the dismiss box node, and end(false) closes the stacked replace
                // group.
                impl.end(true)
                impl.end(false)
            } else {
                // Side-by-side buttons, dismiss (if any) left of confirm
                impl.startReplaceGroup(1597168924)
                // The row fills the width with a minimum height of 48, and both buttons below fill
                // that height.
                val modifier7 = OffsetKt.height(SizeKt.`heightIn_VpY3zN4$default`(SizeKt.fillMaxWidth(companion,
                        1.0f), 48f, 0.0f, 2))
                val policy2 = RowKt.rowMeasurePolicy(Arrangement.Start, Alignment.Top, impl, 0)
                val compoundKeyHash2 = impl.compoundKeyHash
                val map2 = impl.currentCompositionLocalScope()
                val modifier8 = Modifier_jvmKt.materializeModifier(impl, modifier7)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                AnchoredGroupPath.set_impl(impl, policy2, setMeasurePolicy)
                AnchoredGroupPath.set_impl(impl, map2, setLocals)
                if (impl.inserting || impl.rememberedValue() != compoundKeyHash2) {
                    `PreviewView$$ExternalSyntheticOutline0`.m(compoundKeyHash2, impl, compoundKeyHash2, setKeyHash)
                }
                AnchoredGroupPath.set_impl(impl, modifier8, setModifier)
                impl.startReplaceGroup(-1244677190)
                // Without dismissText, neither the dismiss box nor the separator is emitted, so
                // the weighted confirm box takes the whole row width.
                if (dismissText != null) {
                    // Both buttons use weight 1 and the separator is 1 wide. With dismiss present,
                    // each button therefore gets half of the row width minus 1.
                    val modifier9 = ImageKt.`clickable_XHw0xAI$default`(SizeKt.fillMaxHeight(RowScope.`weight$default`(1.0f),
                            1.0f), false, null, null, onDismiss, 7)
                    val policy3 = BoxKt.maybeCachedBoxMeasurePolicy(alignment, false)
                    val compoundKeyHash3 = impl.compoundKeyHash
                    val map3 = impl.currentCompositionLocalScope()
                    val modifier10 = Modifier_jvmKt.materializeModifier(impl, modifier9)
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, policy3, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, map3, setLocals)
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash3) {
                        `PreviewView$$ExternalSyntheticOutline0`.m(compoundKeyHash3, impl, compoundKeyHash3, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, modifier10, setModifier)
                    val panel = ImType.panel
                    TextKt.Text__4IGK_g(dismissText, null, colors.text2, 0L, null, 0L, null, 0L, 0, false, 1, 0, panel, impl, 0,
                            1575936, 57338)
                    impl.end(true)
                    // Vertical separator between the two buttons
                    BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.fillMaxHeight(SizeKt.width_3ABfNKs(companion, 1f), 1.0f),
                            colors.border, rectangleShape), impl, 0)
                }
                // Closing this group before the confirm box keeps the confirm box in the same slot
                // position whether or not dismiss was shown.
                impl.end(false)
                // Confirm fills the row height within its weighted share and accepts clicks only
                // when confirmEnabled. It keeps 12 of horizontal padding inside the touch area.
                val modifier9 = OffsetKt.`padding_VpY3zN4$default`(ImageKt.`clickable_XHw0xAI$default`(SizeKt.fillMaxHeight(RowScope.`weight$default`(1.0f),
                        1.0f), confirmEnabled, null, null, onConfirm, 6), 12f, 0.0f, 2)
                val policy3 = BoxKt.maybeCachedBoxMeasurePolicy(alignment, false)
                val compoundKeyHash3 = impl.compoundKeyHash
                val map3 = impl.currentCompositionLocalScope()
                val modifier10 = Modifier_jvmKt.materializeModifier(impl, modifier9)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                AnchoredGroupPath.set_impl(impl, policy3, setMeasurePolicy)
                AnchoredGroupPath.set_impl(impl, map3, setLocals)
                if (impl.inserting || impl.rememberedValue() != compoundKeyHash3) {
                    `PreviewView$$ExternalSyntheticOutline0`.m(compoundKeyHash3, impl, compoundKeyHash3, setKeyHash)
                }
                AnchoredGroupPath.set_impl(impl, modifier10, setModifier)
                TextKt.Text__4IGK_g(confirmText, null, text, 0L, null, 0L, TextAlign(3), 0L, 0, false, 0, 0, style, impl, 0,
                        0, 65018)
                `c$$ExternalSyntheticOutline0`.m(impl, true, true, false)
            }
            // Closes the outer column node opened before the scrolling area.
            impl.end(true)
        }
        return Unit
    }
}
