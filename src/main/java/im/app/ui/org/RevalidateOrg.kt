/*
 * Reruns the org revalidation and stores in refreshFailed whether it threw.
 */
package im.app.ui.org

import androidx.compose.runtime.MutableState
import im.app.AccountSession

suspend fun revalidateOrg(refreshFailed: MutableState<Boolean>, session: AccountSession) {
    refreshFailed.value = runCatching { session.org.revalidate() }.isFailure
}
