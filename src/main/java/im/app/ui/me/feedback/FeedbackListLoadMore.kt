/*
 * Appends more through load(false) once the end is reached, unless hasMore is false or the last
 * load failed.
 */
package im.app.ui.me.feedback

import androidx.compose.runtime.State

/** Loads more once the end of the list is reached, but not when there is no more or after an error. */
internal fun FeedbackListViewModel.loadMoreAtEnd(atEnd: State<Boolean>) {
    if (atEnd.value) {
        if (hasMore && !failed) {
            load(false)
        }
    }
}
