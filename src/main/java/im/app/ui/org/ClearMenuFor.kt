/*
 * Dismisses a menu by clearing whichever item it was opened for.
 */
package im.app.ui.org

import androidx.compose.runtime.MutableState

fun <T> clearMenuFor(menuFor: MutableState<T?>): Unit {
    menuFor.value = null
}
