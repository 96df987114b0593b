/*
 * Runs a jump-to-message sequence in order. It checks the guards and asks the model to load the
 * seq. A failure is reported through ToastSink, and otherwise it waits for the item's index,
 * scrolls, then sets and clears flashSeq.
 */
package im.app.ui.chat

import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import im.core.presentation.Locate
import im.core.presentation.LocateRetry
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * 拿着 seq 去「定位并高亮」：
 * - 定位失败时弹出提示；
 * - 成功时滚到目标条目并高亮 1.6 秒。
 */
suspend fun locateAndFlash(
  anchorSeq: Long,
  model: ChatViewModel,
  retry: LocateRetry,
  listState: LazyListState,
  locateCancelled: MutableState<Boolean>,
  ui: MutableState<Any?>,
  flashSeq: MutableState<Long>,
)
{
  // Non-positive seqs and a cancelled locate return before any loading.
  if (anchorSeq <= 0L) return
  if (locateCancelled.value) return
  val locate = model.ensureLoaded(anchorSeq)
  // pending is set before the failure return, so NETWORK leaves it true and every other result
  // false.
  retry.pending = locate == Locate.NETWORK
  val why = when (locate)
  {
    Locate.FOUND -> null
    Locate.NOT_HERE -> "这条消息不在这台设备上"
    Locate.NETWORK -> "网络不可用，没能定位到这条消息"
    Locate.GONE -> "这条消息已经看不到了"
  }
  // Any non-FOUND result stops here without scrolling or flashing.
  if (why != null) { ToastSink.setValue(why); return }
  // 等目标条目出现在列表里再滚动
  val idx = snapshotFlow {
    (ui.value as ChatUi).items.asReversed().indexOfFirst { seqOfItem(it) == anchorSeq }
  }.first { it >= 0 }
  // 目标条目停在视口高度三分之一处
  val offset = -listState.layoutInfo.viewportSize.height / 3
  listState.scrollToItem(idx, offset)
  flashSeq.value = anchorSeq
  // flashSeq holds anchorSeq for 1600 ms and is then reset to 0.
  delay(1600L)
  flashSeq.value = 0L
}
