@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Stores a session string and a callback and, when invoked with a composer, calls one of nine
 * composables chosen by classId. Every target gets the same two stored values, the composer and a
 * fixed constant passed through updateChangedFlags. The constant varies by target. The
 * constructor's changed and invoke's changed are both unused.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.ui.components.TitleBarTextButton
import im.app.ui.conversations.PcLoginBar
import im.app.ui.components.ImToast
import im.app.ui.media.TextAction
import im.app.ui.scan.WebPreviewScreen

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
      1 -> (::TitleBarTextButton as (String, () -> Unit, Composer, Int) -> Unit)(`$session`, `$onBack`, composer, updateChangedFlags(7))
      3 -> (::NoticeBarRow as (String, () -> Unit, Composer, Int) -> Unit)(`$session`, `$onBack`, composer, updateChangedFlags(1))
      4 -> (@androidx.compose.runtime.Composable { ImToast(`$session`, `$onBack`) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(1))
      5 -> (::CrashSheet as (String, () -> Unit, Composer, Int) -> Unit)(`$session`, `$onBack`, composer, updateChangedFlags(49))
      6 -> (::TextAction as (String, () -> Unit, Composer, Int) -> Unit)(`$session`, `$onBack`, composer, updateChangedFlags(55))
      7 -> (::SmallTextButton as (String, () -> Unit, Composer, Int) -> Unit)(`$session`, `$onBack`, composer, updateChangedFlags(7))
      8 -> (::PcLoginBar as (String, () -> Unit, Composer, Int) -> Unit)(`$session`, `$onBack`, composer, updateChangedFlags(1))
      else -> (::WebPreviewScreen as (String, () -> Unit, Composer, Int) -> Unit)(`$session`, `$onBack`, composer, updateChangedFlags(1))
    }
  }
}
