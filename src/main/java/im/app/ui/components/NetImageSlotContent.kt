/*
 * Holds the bodies of several composable slots that share one theme palette. classId picks the
 * branch in invoke, and colors supplies the text and surface colors every branch uses. Compose
 * calls invoke with the scope, the composer and the changed flags, all typed as Any?, so each
 * branch first casts them. Each branch then runs its body or calls skipToGroupEnd when nothing
 * changed. The bodies are a placeholder icon, a column of fixed notices, bullet lists, a loading
 * indicator and inline captions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "UNUSED_VARIABLE")

package im.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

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
                val scope = scopeArg as BoxWithConstraintsScope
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
                    val minSize = 48.dp
                    if (
                        scope.maxWidth.compareTo(minSize) >= 0
                        && scope.maxHeight.compareTo(minSize) >= 0
                    ) {
                        composer.emit { ImIcon(R.drawable.ic_image, colors.text5, 24.dp) }
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val scope = scopeArg as LazyItemScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                // The body is skipped only when bit 16 is set, bit 1 is clear and the composer is
                // skipping. For example, 16 gives 0, which allows a skip, while 17 gives 1 and
                // forces a rerun. The same test guards every branch below.
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    // Under Kotlin's default-argument mask, 7 leaves start, top and end padding at
                    // their defaults, so only a 16 bottom padding is applied.
                    val modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)
                    // A centered Box whose only child is the notice text.
                    composer.emit {
                        Box(modifier, contentAlignment = Alignment.Center) {
                            Text("更早的消息已超过保留期", color = colors.text3, style = ImType.note)
                        }
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                val scope = scopeArg as RowScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    composer.emit { Text("已停用", color = colors.text4, style = ImType.caption) }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                val scope = scopeArg as LazyItemScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    val modifier = Modifier.fillMaxWidth()
                    // The background comes before the padding in the chain, so the soft surface
                    // fills the whole full-width area, padding included. It does not stop at the
                    // text bounds.
                    composer.emit {
                        Text(
                            "权限只能往下放宽：子文件夹不能收回上级给的权限。「仅预览」不能防止截图。",
                            modifier.background(colors.surfaceSoft, RectangleShape).padding(horizontal = PAGE_GUTTER, vertical = 10.dp),
                            color = colors.text3, style = ImType.meta,
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                val scope = scopeArg as LazyItemScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    composer.emit { Text("最多保留 50 个版本，历史版本保留 90 天", Modifier.padding(PAGE_GUTTER), color = colors.text4, style = ImType.meta) }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            5 -> {
                val scope = scopeArg as LazyItemScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    composer.emit { Text("还没有团队空间，由管理员在「企业管理 → 云盘」里创建", Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp), color = colors.text4, style = ImType.meta) }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            6 -> {
                val scope = scopeArg as ColumnScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    val modifier = Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp)
                    // The personal-deactivation notes are laid out as bullet lines with the
                    // caption style. Branch 7 is identical except that it passes NOTES_ACCOUNT.
                    composer.emit { BulletLines(Deactivations.NOTES_PERSONAL, ImType.caption, colors.text2, colors.text4, modifier) }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            7 -> {
                val scope = scopeArg as ColumnScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    val modifier = Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp)
                    composer.emit { BulletLines(Deactivations.NOTES_ACCOUNT, ImType.caption, colors.text2, colors.text4, modifier) }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            8 -> {
                val scope = scopeArg as RowScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    composer.emit { Text("移出黑名单", color = colors.text3, style = ImType.caption) }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            9 -> {
                val scope = scopeArg as ColumnScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    // This stacks the spinner, a 12 spacer and a fixed loading status in the
                    // enclosing column, in that order.
                    composer.emit {
                        Spinner(20.dp, colors.text3)
                        Spacer(Modifier.height(12.dp))
                        StatusText("正在加载…")
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // The else branch also catches every classId above 9 and any negative value, not
                // only 10.
                val scope = scopeArg as LazyItemScope
                val composer = composerArg as ComposerImpl
                val flags = (changedArg as Number).toInt()
                if ((flags and 17 xor 16) != 0 || !composer.skipping) {
                    composer.emit { Text("文件较大，只显示了前 2 MB", Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 24.dp), color = colors.text3, style = ImType.caption) }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}

/** Runs the slot body [body] in this composer, as the compiled slot bodies did. */
private fun ComposerImpl.emit(body: @Composable () -> Unit) = (body as (Composer, Int) -> Unit)(this, 0)

/** The name the callers of these slot bodies use. */
typealias NetImageLambda2 = NetImageSlotContent
