/*
 * Adapts a ResultRow call into a function of Composer and Int: invoke forwards the stored
 * arguments, ignores its own changed argument, and passes the stored $changed with its lowest bit
 * set through updateChangedFlags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.conversations

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import im.core.model.WorkStatus
import androidx.compose.runtime.Composable

internal class ResultRowLambda(
  private val text: String,
  private val sub: String,
  private val onClick: () -> Unit,
  private val status: WorkStatus,
  private val role: ComposableLambdaImpl,
  private val `$changed`: Int,
  private val `$default`: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    (@androidx.compose.runtime.Composable { ResultRow(text, sub, onClick, status, role as @Composable () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(`$changed` or 1))
  }
}
