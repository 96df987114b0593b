/*
 * Loads one feedback item once, when the view model is created, through the account session's
 * feedback API, and exposes the outcome as observable state: success fills feedback, API code
 * 11000 sets gone, and any other error sets failed.
 */
package im.app.ui.me.feedback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import im.app.AccountSession
import im.core.model.ApiException
import im.core.model.ImLog
import im.data.network.FeedbackDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class FeedbackDetailViewModel(val account: AccountSession, val id: Long) : ViewModel() {
    var feedback by mutableStateOf<FeedbackDto?>(null)
        private set
    var failed by mutableStateOf(false)
        private set
    var gone by mutableStateOf(false)
        private set

    init {
        load()
    }

    private fun load() {
        failed = false
        viewModelScope.launch {
            try {
                feedback = account.feedback.getFeedback(id)
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of being reported as
                // a failure.
                throw e
            } catch (e: ApiException) {
                // 11000: the feedback no longer exists
                if (e.code == 11000) gone = true else failed = true
            } catch (e: Exception) {
                // Only non-API errors are logged; the API errors above just set flags.
                ImLog.sink.log('W', "Feedback", "detail failed: ${e.message}", null)
                failed = true
            }
        }
    }
}
