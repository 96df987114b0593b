/*
 * Builds a full-screen page for a whole text: an app bar with back and copy actions, then a
 * scrolling list. When blocks is empty, raw is shown as one linkified item through
 * FullTextLinkText; otherwise each block goes to RenderBlock. The copy button always copies raw
 * rather than the rendered blocks. A SideEffect sets the system bar icon appearance from the
 * theme's dark flag.
 */
package im.app.ui.chat

import im.core.presentation.MdBlock
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

import com.jk.im.R
import im.app.ui.components.SecondaryAppBar
import im.app.ui.theme.ImColors

@Composable
fun FullTextPageContent(
    blocks: List<MdBlock>,
    onLink: (String) -> Unit,
    onBack: () -> Unit,
    raw: String,
    colors: ImColors,
    context: Context,
) {
    val view =
        LocalView.current
    val dark =
        colors.dark
    // SideEffect runs after every successful composition, so the bar icon appearance follows dark
    // when the theme changes. Light icons are requested only when the theme is not dark.
    SideEffect {
        // Requires view.context to be the Activity itself; any other context type fails this cast.
        val window =
            (view.context as android.app.Activity).window
        WindowCompat.getInsetsController(
            window,
            view,
        ).run {
            isAppearanceLightStatusBars =
                !dark
            isAppearanceLightNavigationBars =
                !dark
        }
    }
    // systemBarsPadding insets the content so it sits clear of the status and navigation bars
    // configured above.
    Column(
        modifier =
        Modifier
            .fillMaxSize()
            .background(colors.surface)
            .systemBarsPadding(),
    ) {
        // The copy action puts raw on the clipboard as plain text labelled "全文". If
        // getSystemService returns null, the safe call skips the copy silently.
        SecondaryAppBar(
            title = "全文",
            onBack = onBack,
            actions = {
                androidx.compose.material3.IconButton(
                    onClick = {
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(
                                ClipData.newPlainText(
                                    "全文",
                                    raw,
                                ),
                            )
                    },
                ) {
                    Icon(
                        painterResource(R.drawable.ic_content_copy),
                        contentDescription = "复制全文",
                    )
                }
            },
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding =
            PaddingValues(
                horizontal = 16.dp,
                vertical = 12.dp,
            ),
        ) {
            // With no parsed blocks, raw is still shown with clickable links, and topPad 0 gives
            // no extra top padding.
            if (blocks.isEmpty()) {
                item {
                    FullTextLinkText(
                        raw,
                        colors,
                        onLink,
                        0,
                    )
                }
            } else {
                // Every block gets 0 as its last argument, the same value passed to
                // FullTextLinkText in the fallback branch.
                items(blocks) { block ->
                    RenderBlock(
                        block,
                        colors,
                        onLink,
                        0,
                    )
                }
            }
        }
    }
}
