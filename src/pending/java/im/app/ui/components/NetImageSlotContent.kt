/*
 * Holds the bodies of several composable slots that share one theme palette. classId picks the
 * branch in invoke, and colors supplies the text and surface colors every branch uses. Compose
 * calls invoke with the scope, the composer and the changed flags, all typed as Any?, so each
 * branch first casts them. Each branch then runs its body or calls skipToGroupEnd when nothing
 * changed. The bodies are a placeholder icon, a column of fixed notices, bullet lists, a loading
 * indicator and inline captions.
 */
package im.app.ui.components

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode

import com.jk.im.R

import im.app.ui.media.StatusText
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.Deactivations

/** Composable slot bodies that use the theme colors, selected by [classId]. */
class NetImageSlotContent(
    val classId: Int,
    val colors: ImColors,
) : Function3<Any?, Any?, Any?, Unit> {
    /**
     * A scopeArg or composerArg of the wrong type for the chosen branch throws ClassCastException.
     * The same happens if changedArg is not a Number. Any classId other than 0 to 9 falls through
     * to the else branch.
     */
    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?) {
        when (classId) {
            0 -> {
                val scope = scopeArg as BoxWithConstraintsScopeImpl
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                // When neither bit of mask 6 is set, the caller has not said whether the scope
                // changed, so the composer checks it here. It adds 4 if the scope changed and 2 if
                // it is the same. For example, flags 16 with an unchanged scope resolves to 18.
                val f = flags and 6
                var resolvedFlags: Int
                if (f == 0) {
                    resolvedFlags = flags or (if (composer.changed(scope)) 4 else 2)
                } else resolvedFlags = flags
                // The body is skipped only when the masked value is exactly 18 and the composer is
                // skipping. With 18, 18 and 19 xor 18 is 0, so the group is skipped. With 20
                // (scope changed), it gives 16 xor 18 = 2, so the icon check runs again.
                if ((resolvedFlags and 19 xor 18) != 0 || !composer.skipping) {
                    // The icon is only shown when the box is at least 48 in both dimensions
                    val minSize = 48f
                    if (
                        scope.maxWidth_D9Ej5fM.compareTo(minSize) >= 0
                        && scope.maxHeight_D9Ej5fM.compareTo(minSize) >= 0
                    ) {
                        ImIcon_BazWgJc(R.drawable.ic_image, colors.text5, 24, null, composer, 384, 8)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val scope = scopeArg as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                // The body is skipped only when bit 16 is set, bit 1 is clear and the composer is
                // skipping. For example, 16 gives 0, which allows a skip, while 17 gives 1 and
                // forces a rerun. The same test guards every branch below.
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    // Under Kotlin's default-argument mask, 7 leaves start, top and end padding at
                    // their defaults, so only a 16 bottom padding is applied.
                    val modifier = OffsetKt.`padding_qDBjuR0$default`(SizeKt.fillMaxWidth(Modifier, 1.0f), 0.0f, 0.0f, 0.0f, 16f, 7)
                    val policy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val compoundKeyHash = composer.compoundKeyHash
                    val map: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val modifier1 = Modifier_jvmKt.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Constructor
                    // These steps expand a centered Box by hand. The node is created on first
                    // insertion and reused afterwards. It must exist before the setters below
                    // write the measure policy, locals and modifier into it.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, map, ComposeUiNode.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The composite key hash is stored and applied only on insertion or when it
                    // differs from the remembered one. This spares the node a rewrite on each
                    // recomposition.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, modifier1, ComposeUiNode.SetModifier)
                    TextKt.Text__4IGK_g(
                        "更早的消息已超过保留期", null,
                        colors.text3, 0L, null, 0L, null, 0L, 0, false, 0, 0, ImType.note, composer, 6, 1572864, 65530,
                    )
                    // This closes the node group opened by startReusableNode, so the Text above
                    // becomes the Box's only child.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                val scope = scopeArg as RowScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    TextKt.Text__4IGK_g(
                        "已停用", null, colors.text4, 0L, null, 0L, null, 0L, 0, false, 0,
                        0, ImType.caption, composer, 6, 1572864, 65530,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                val scope = scopeArg as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    val modifier = SizeKt.fillMaxWidth(Modifier, 1.0f)
                    // The background comes before the padding in the chain, so the soft surface
                    // fills the whole full-width area, padding included. It does not stop at the
                    // text bounds.
                    TextKt.Text__4IGK_g(
                        "权限只能往下放宽：子文件夹不能收回上级给的权限。「仅预览」不能防止截图。",
                        OffsetKt.padding_VpY3zN4(ImageKt.background_bw27NRU(modifier, colors.surfaceSoft, ColorKt.RectangleShape), PAGE_GUTTER, 10f),
                        colors.text3, 0L, null, 0L, null, 0L, 0, false, 0, 0,
                        ImType.meta, composer, 6, 1572864, 65528,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                val scope = scopeArg as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    TextKt.Text__4IGK_g(
                        "最多保留 50 个版本，历史版本保留 90 天",
                        OffsetKt.padding_3ABfNKs(Modifier, PAGE_GUTTER),
                        colors.text4, 0L, null, 0L, null, 0L, 0, false, 0, 0, ImType.meta, composer, 54, 1572864, 65528,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            5 -> {
                val scope = scopeArg as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    TextKt.Text__4IGK_g(
                        "还没有团队空间，由管理员在「企业管理 → 云盘」里创建",
                        OffsetKt.padding_VpY3zN4(Modifier, PAGE_GUTTER, 12f),
                        colors.text4, 0L, null, 0L, null, 0L, 0, false, 0, 0, ImType.meta, composer, 54, 1572864, 65528,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            6 -> {
                val scope = scopeArg as ColumnScopeInstance
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    val modifier = OffsetKt.padding_VpY3zN4(Modifier, PAGE_GUTTER, 12f)
                    // The personal-deactivation notes are laid out as bullet lines with the
                    // caption style. Branch 7 is identical except that it passes NOTES_ACCOUNT.
                    BulletLines_t6yy7ic(Deactivations.NOTES_PERSONAL, ImType.caption, colors.text2, colors.text4, modifier, composer, 24624, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            7 -> {
                val scope = scopeArg as ColumnScopeInstance
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    val modifier = OffsetKt.padding_VpY3zN4(Modifier, PAGE_GUTTER, 12f)
                    BulletLines_t6yy7ic(Deactivations.NOTES_ACCOUNT, ImType.caption, colors.text2, colors.text4, modifier, composer, 24624, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            8 -> {
                val scope = scopeArg as RowScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    TextKt.Text__4IGK_g(
                        "移出黑名单", null, colors.text3, 0L, null, 0L, null, 0L, 0,
                        false, 0, 0, ImType.caption, composer, 6, 1572864, 65530,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            9 -> {
                val scope = scopeArg as ColumnScopeInstance
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    // This stacks the spinner, a 12 spacer and a fixed loading status in the
                    // enclosing column, in that order.
                    Spinner_kbKKJSQ(20, colors.text3, composer, 6, 0)
                    OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(Modifier, 12f))
                    StatusText("正在加载…", composer, 6)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // The else branch also catches every classId above 9 and any negative value, not
                // only 10.
                val scope = scopeArg as LazyItemScopeImpl
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    TextKt.Text__4IGK_g(
                        "文件较大，只显示了前 2 MB",
                        OffsetKt.`padding_qDBjuR0$default`(SizeKt.fillMaxWidth(Modifier, 1.0f), 0.0f, 16f, 0.0f, 24f, 5),
                        colors.text3, 0L, null, 0L, null, 0L, 0, false, 0, 0, ImType.caption,
                        composer, 54, 1572864, 65528,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
