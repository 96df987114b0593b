/*
 * Holds three one-argument callbacks chosen by `$r8$classId`. One sets a window's status bar color
 * and returns an object built from the window and the previous color. One edits a phrase list at a
 * captured index, and one hands that edit to a QuickPhraseRepo.
 */
package im.app

import android.app.Activity
import android.view.View
import im.app.ui.chat.QuickPhraseRepo
import im.core.presentation.QuickPhrases

class `MainActivityKt$$ExternalSyntheticLambda40`(
  @JvmField val `f$0`: Any?,
  @JvmField val `f$1`: Int,
  @JvmField val `$r8$classId`: Int,
) : Function1<Any?, Any?> {
  /**
   * Builds the list-editing case, with the text as `f$0` and the index as `f$1`.
   */
  constructor(index: Int, text: String) : this(text, index, 1)

  override fun invoke(p1: Any?): Any? = when (`$r8$classId`) {
    0 -> {
      ((`f$0` as View).context as? Activity)?.window?.let { window ->
        val prevStatusBarColor: Int = window.statusBarColor
        window.statusBarColor = `f$1`
        StatusBarColorDisposable(window, prevStatusBarColor)
      } ?: EmptySystemBarsDisposable()
    }

    1 -> {
      var phrases: List<*> = p1 as List<*>
      val text: String = `f$0` as String
      // Replace the entry at the index only when it exists and the text is valid.
      if (`f$1` >= 0 && `f$1` < phrases.size && QuickPhrases.error(text) == null) {
        // The edit is made on a copy, so the input list comes back unchanged when a check fails.
        // For example, ["a","b"] at index 1 with " c " yields ["a","c"].
        val edited = phrases.toMutableList()
        phrases = edited
        edited[`f$1`] = text.trim()
      }
      phrases
    }

    else -> {
      val text: String = p1 as String
      @Suppress("UNCHECKED_CAST")
      (`f$0` as QuickPhraseRepo).update(`MainActivityKt$$ExternalSyntheticLambda40`(`f$1`, text) as (List<String>) -> List<String>)
      Unit
    }
  }
}
