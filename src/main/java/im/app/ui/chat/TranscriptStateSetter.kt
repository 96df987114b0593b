/*
 * Captures a text and a mutable state. When invoked, it writes one value derived from the text
 * into that state, chosen by classId. Each call makes a single assignment and returns nothing.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.core.presentation.AssistantTaskDraft
import im.core.presentation.MenuAction
import im.core.presentation.MenuItem

/**
 * 捕获 [state] 与 [text] 的 setter：
 *  - classId=0：按 [text] 是否为空写入菜单项列表（空时只有 HIDE，否则 COPY、FORWARD、HIDE）；
 *  - classId=2：把 [AssistantTaskDraft] 的文本替换为 [text]；
 *  - 其它：直接把 [text] 写入 [state]。
 */
internal class TranscriptStateSetter(
    private val text: String,
    private val state: MutableState<Any?>,
    private val classId: Int,
) : Function0<Unit> {

    override fun invoke() {
        when (classId) {
            // Empty text yields only HIDE. For example, "" gives one item, while "hi" gives COPY,
            // FORWARD, HIDE in that order. Every item is marked byMe.
            0 -> state.value = if (text.length == 0) listOf(
                MenuItem(MenuAction.HIDE, true),
            ) else listOf(
                MenuItem(MenuAction.COPY, true),
                MenuItem(MenuAction.FORWARD, true),
                MenuItem(MenuAction.HIDE, true),
            )
            // Ids 1, 3 and any other value all store the raw text unchanged.
            1 -> state.value = text
            // Reads the current value and casts it, so the state must already hold an
            // AssistantTaskDraft. copy keeps the draft's other fields and replaces only its text.
            2 -> state.value = (state.value as AssistantTaskDraft).copy(prompt = text)
            3 -> state.value = text
            else -> state.value = text
        }
    }
}
