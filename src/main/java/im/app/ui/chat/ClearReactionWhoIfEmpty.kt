/*
 * Only the emptiness of list is checked and its elements are never read.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * 反应名单为空时清空 reactionWho；有数据则原样保留。
 */
suspend fun clearReactionWhoIfEmpty(
  list: List<Any?>,
  reactionWho: MutableState<String?>,
)
{
  if (list.isEmpty())
  {
    reactionWho.value = null
  }
}
