/*
 * Holds two item-content lambdas for a lazy list on the apps screen: an empty-state message and a
 * block of bottom spacing.
 */
package im.app.ui.workbench

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.components.InlineEmpty

/**
 * Shown as a list item when no apps match.
 */
internal val lambda_1710113083: @Composable LazyItemScope.() -> Unit = {
    InlineEmpty("没有找到相关应用")
}

internal val lambda_1042070245: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
}
