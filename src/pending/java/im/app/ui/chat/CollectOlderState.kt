/*
 * A non-positive anchorSeq returns at once; otherwise collect suspends while olderState emits,
 * feeding a collector built from relocate and 8.
 */
package im.app.ui.chat

import im.core.presentation.LocateRetry
import im.core.sync.ImClientCollector

/**
 * anchorSeq 有效时持续收集 olderState，交给绑定 relocate 的收集器处理。
 */
suspend fun collectOlderState(
  anchorSeq: Long,
  model: ChatViewModel,
  relocate: LocateRetry,
)
{
  if (anchorSeq <= 0L) return
  model.olderState.collect(ImClientCollector(relocate, 8))
}
