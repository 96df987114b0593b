/*
 * Builds a no-argument callback from a state holder and a function and picks its branch by
 * classId. Most branches read the state, cast it to the type that branch expects and pass it on. A
 * few branches reset the state or call the function with null instead. The callback always returns
 * Unit.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.ui.media.FilePickResult
import im.app.ui.media.MediaPickResult
import im.core.presentation.Place

// 按 classId 分派的回调：读出状态里的值，再交给回调处理。
class ChatScreenLambda85(
  private val `$targetText`: (Any?) -> Unit,
  private val `$pendingPaste$delegate`: MutableState<Any?>,
  private val classId: Int,
) : () -> Any?
{
  override fun invoke(): Any?
  {
    val function = `$targetText`
    val state = `$pendingPaste$delegate`
    when (classId)
    {
      // The function is called only when a Place is stored; a null state means no call.
      0, 2, 3, 4, 5, 6, 8, 9 ->
      {
        val value = state.value as Place?
        if (value != null)
        {
          function(value)
        }
      }
      1 -> function(state.value as List<*>?)
      // The cast is to a non-null String, so a null state throws before trimming.
      7 -> function((state.value as String).trim())
      10 ->
      {
        state.value = false
        function(null)
      }
      // The function gets null only when no Long is stored.
      11, 12 ->
      {
        if ((state.value as Long?) == null)
        {
          function(null)
        }
      }
      13 -> function(state.value as FilePickResult?)
      14 ->
      {
        // If the state is true, it is only cleared and the function is not called; if false, the
        // function is called with null.
        if (state.value as Boolean)
        {
          state.value = false
        }
        else
        {
          function(null)
        }
      }
      15 -> function(state.value as MediaPickResult?)
      else -> function(state.value as Set<*>?)
    }
    return Unit
  }
}
