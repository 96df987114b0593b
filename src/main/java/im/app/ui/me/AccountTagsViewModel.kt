/*
 * Holds the account's tag state for a Compose screen, loads it once on creation and lets the user
 * toggle the reco setting or delete a tag. Loads run in the view model's own scope. Deletes run in
 * the injected actionScope and trigger a reload when the server returns code 9500. Errors become
 * messages through notify, or set the failed or unsupported flags when nothing is loaded yet.
 * Callers raise busy through setBusy, and delete always lowers it when it finishes.
 */
package im.app.ui.me

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import im.core.model.AccountTags
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.PersonTag
import im.core.presentation.GroupQr
import im.data.network.AppApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AccountTagsViewModel(
    private val api: AppApi,
    private val actionScope: CoroutineScope,
    private val notify: (String) -> Unit,
) : ViewModel() {
    /**
     * Load jobs are tied to the view model's lifetime and are cancelled when it is cleared.
     */
    private val scope: CoroutineScope = viewModelScope
    var tags by mutableStateOf<AccountTags?>(null)
        private set
    var failed by mutableStateOf(false)
        private set
    var unsupported by mutableStateOf(false)
        private set
    /**
     * Last error code from saveReco, or 0 when the error was not an ApiException. It is a plain
     * field, so changing it does not cause recomposition.
     */
    var recoError = 0
    var busy by mutableStateOf(false)
        private set

    private var loadJob: Job? = null

    init {
        load()
    }

    fun load() {
        // Cancelling first means only the newest load can write tags, so a slow earlier request
        // cannot overwrite a retry.
        loadJob?.cancel()
        failed = false
        loadJob = scope.launch {
            try {
                tags = api.get()
                unsupported = false
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                ImLog.sink.log('W', "AccountTags", "load failed: ${e.message}", null)
                when {
                    // 1001: the server does not support account tags
                    e is ApiException && e.code == 1001 -> unsupported = true
                    // When tags are already shown, a failed reload only shows a message and keeps
                    // the old data. For example, code 1004 gives a message, but failed stays
                    // false.
                    tags != null -> notify(
                        when (val code = (e as? ApiException)?.code ?: 0) {
                            0 -> "网络不可用，请稍后再试"
                            1004 -> "操作太频繁，请稍后再试"
                            9500 -> "你已不在这家企业"
                            else -> "操作失败，请稍后再试（$code）"
                        },
                    )
                    else -> failed = true
                }
            }
        }
    }

    suspend fun saveReco(show: Boolean) {
        try {
            // Stores the value the server returns rather than the requested one, so showInReco
            // reflects what took effect.
            val effective = api.setReco(show)
            tags = tags?.copy(reco = effective)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Records the code and rethrows, leaving the error handling to the caller.
            recoError = (e as? ApiException)?.code ?: 0
            throw e
        }
    }

    @JvmName("markBusy") fun setBusy(value: Boolean) { busy = value }

    fun delete(
        tag: PersonTag,
        tenantName: String,
    ) {
        actionScope.launch {
            try {
                api.delete(tag.tenantId, tag.tagId)
                // Removes the tag locally instead of fetching the whole list again.
                tags = tags?.let { GroupQr.without(it, tag.tenantId, tag.tagId) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                ImLog.sink.log('W', "AccountTags", "delete failed: ${e.message}", null)
                val code = (e as? ApiException)?.code ?: 0
                notify(
                    when (code) {
                        0 -> "网络不可用，请稍后再试"
                        1004 -> "操作太频繁，请稍后再试"
                        9500 -> if (tenantName.isBlank()) "你已不在这家企业" else "你已不在「$tenantName」"
                        else -> "操作失败，请稍后再试（$code）"
                    },
                )
                // 9500: no longer a member of the tenant, so reload the tags
                if (code == 9500) load()
            } finally {
                // Clears busy after success, failure or cancellation alike.
                busy = false
            }
        }
    }
}
