/*
 * Loads the user's feedback entries page by page into Compose state the UI reads. Construction
 * starts a reset load, and the loading flag stops requests from overlapping.
 */
package im.app.ui.me.feedback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import im.app.AccountSession
import im.core.model.ImLog
import im.data.network.FeedbackDto
import im.data.network.FeedbackPageDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** 我的反馈列表。 */
class FeedbackListViewModel(private val account: AccountSession) : ViewModel() {
    /**
     * Null until the first page arrives, unlike an empty result.
     */
    var items by mutableStateOf<List<FeedbackDto>?>(null); private set
    var hasMore by mutableStateOf(false); private set
    var loading by mutableStateOf(false); private set
    var failed by mutableStateOf(false); private set

    init { load(true) }

    fun load(reset: Boolean) {
        // A call made while a request is running is dropped, even a reset.
        if (loading) return
        loading = true
        failed = false
        viewModelScope.launch {
            try {
                // 重置时从 0 开始；翻页时以当前最后一条的 feedbackId 为游标，新页按 feedbackId 去重后追加。
                val offset = if (reset) 0L else (items?.lastOrNull()?.feedbackId ?: 0L)
                val r = account.feedback.list(offset) as FeedbackPageDto
                // Paging appends and keeps the first copy of each id, e.g. held 5,4 plus page 4,3
                // gives 5,4,3.
                items = if (reset) r.items else ((items ?: emptyList()) + r.items).distinctBy { it.feedbackId }
                // An empty page ends paging even if the server reports more.
                hasMore = r.hasMore && r.items.isNotEmpty()
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                ImLog.w("Feedback", "list failed: ${e.message}")
                failed = true
            } finally {
                loading = false
            }
        }
    }
}
