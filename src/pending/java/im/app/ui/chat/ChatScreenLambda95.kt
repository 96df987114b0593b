@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Stores a session string and a callback and, when invoked with a composer, calls one of nine
 * composables chosen by classId. Every target gets the same two stored values, the composer and a
 * fixed constant passed through updateChangedFlags. The constant varies by target. The
 * constructor's changed and invoke's changed are both unused.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import im.app.ui.media.FeedbackButton
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import coil3.size.FeedbackButton
import im.app.ui.components.ImToast
import im.app.ui.media.TextAction
import im.app.ui.theme.Im
import im.core.jsapi.UrlGuard
import im.core.sync.FileHash
import kotlin.uuid.PcLoginBar

/** 重组回调：按 classId 重新调用对应的可组合函数。 */
internal class ChatScreenLambda95(
  private val `$session`: String,
  private val `$onBack`: () -> Unit,
  changed: Int,
  private val classId: Int,
) : (ComposerImpl, Int) -> Unit
{
  override fun invoke(composer: ComposerImpl, changed: Int)
  {
    // 0 and 2 share BackWithCount; any value not listed, including negatives, falls to
    // WebPreviewScreen.
    when (classId)
    {
      0, 2 -> (::BackWithCount as (String?, () -> Unit, Composer, Int) -> Unit)(`$session`, `$onBack`, composer, updateChangedFlags(1))
      1 -> FeedbackButton(`$session`, `$onBack`, composer, updateChangedFlags(7))
      3 -> (::NoticeBarRow as (String, () -> Unit, Composer, Int) -> Unit)(`$session`, `$onBack`, composer, updateChangedFlags(1))
      4 -> (::ImToast as (String, () -> Unit, Composer, Int) -> Unit)(`$session`, `$onBack`, composer, updateChangedFlags(1))
      5 -> FileHash.CrashSheet(`$session`, `$onBack`, composer, updateChangedFlags(49))
      6 -> (::TextAction as (String, () -> Unit, Composer, Int) -> Unit)(`$session`, `$onBack`, composer, updateChangedFlags(55))
      7 -> Im.SmallTextButton(`$session`, `$onBack`, composer, updateChangedFlags(7))
      8 -> PcLoginBar(`$session`, `$onBack`, composer, updateChangedFlags(1))
      else -> UrlGuard.WebPreviewScreen(`$session`, `$onBack`, composer, updateChangedFlags(1))
    }
  }
}
