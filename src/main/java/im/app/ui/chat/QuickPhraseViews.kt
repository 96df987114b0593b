/*
 * Managing the quick phrases offered by "#" in the chat input: add, edit and delete, at most 20.
 */
package im.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.ActionSheet
import im.app.ui.components.EmptyState
import im.app.ui.components.InputSheet
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.RowDivider
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SheetAction
import im.app.ui.components.TitleBarTextButton
import im.app.ui.components.Toasts
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.QuickPhrases

/**
 * The phrases come from account.quickPhrases and every change goes back through repo.update as a
 * function of the old list. Three states choose the open sheet: adding is a flag, while editing
 * and acting hold a row index, or null when that sheet is closed.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun QuickPhrasesScreen(account: AccountSession, onBack: () -> Unit) {
    val colors = LocalImColors.current
    val repo = account.quickPhrases
    val items by repo.items.collectAsStateWithLifecycle()
    val adding = remember { mutableStateOf(false) }
    // The stored index is the row's position when it was tapped, so it stays correct only while
    // the list keeps its order until the sheet closes.
    val editing = remember { mutableStateOf<Int?>(null) }
    val acting = remember { mutableStateOf<Int?>(null) }
    // Keyed on repo, so the load runs once for each repository instance, not on every
    // recomposition.
    LaunchedEffect(repo) { quickPhrasesScreenLoad(repo) }
    // A null items counts as an empty list for drawing rows, but the empty-state check below still
    // tells null apart from a real empty list.
    val list = items.orEmpty()
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("常用语", onBack, actions = {
            TitleBarTextButton("添加") {
                // The limit is checked only here. With 20 phrases a toast shows instead of the
                // sheet; the add callback itself does not check the size.
                if (list.size >= 20) Toasts.show("最多 20 条常用语") else adding.value = true
            }
        })
        // The hint shows only once items is non-null and empty, so it does not appear while items
        // is still null.
        if (items != null && list.isEmpty()) {
            EmptyState(R.drawable.ic_notes, "还没有常用语", "在聊天中输入 # 可以快速插入常用语")
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are addressed by position, not by content, so two identical phrases are still
            // separate rows.
            items(list.size) { index ->
                Text(
                    list[index],
                    Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT)
                        .combinedClickable(onClick = { editing.value = index }, onLongClick = QuickPhraseActionsSelect(index, acting, 0))
                        .padding(horizontal = PAGE_GUTTER, vertical = 14.dp),
                    color = colors.text,
                    style = ImType.panel,
                )
                RowDivider()
            }
        }
    }
    // Saving appends the trimmed text at the end. Saving is allowed only while QuickPhrases.error
    // returns null, and the same call supplies the message shown.
    if (adding.value) {
        InputSheet(
            "添加常用语", "", { adding.value = false },
            { text -> repo.update { it + text.trim() } },
            "输入常用语", { QuickPhrases.error(it) == null }, false, error = { QuickPhrases.error(it) },
        )
    }
    // getOrElse starts the sheet with "" if the index is past the end. The update replaces only
    // the element at that index with the trimmed text, leaving order and count unchanged.
    editing.value?.let { index ->
        InputSheet(
            "编辑常用语", list.getOrElse(index) { "" }, { editing.value = null },
            { text -> repo.update { old -> old.mapIndexed { i, p -> if (i == index) text.trim() else p } } },
            "输入常用语", { QuickPhrases.error(it) == null }, false, error = { QuickPhrases.error(it) },
        )
    }
    // Edit hands the same index to the edit sheet. Delete drops only the element at that position,
    // so the rows after it move up by one.
    acting.value?.let { index ->
        ActionSheet(
            { acting.value = null },
            listOf(
                SheetAction("编辑") { editing.value = index },
                SheetAction("删除", true) { repo.update { old -> old.filterIndexed { i, _ -> i != index } } },
            ),
        )
    }
}
