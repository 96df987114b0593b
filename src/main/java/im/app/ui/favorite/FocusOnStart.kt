/*
 * Requests focus on the given requester and swallows any exception the request throws.
 */
package im.app.ui.favorite

import androidx.compose.ui.focus.FocusRequester

private fun focusOnStart(requester: FocusRequester) {
    runCatching { requester.requestFocus() }
}
