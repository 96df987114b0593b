package im.app.ui.report

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.media.prepareContainerImage
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.Reports
import im.core.sync.Carries
import im.data.network.ReportSubmit
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Form state lives in Compose snapshot state. Lists are replaced, never mutated, so screens
 * reading these fields recompose when submit or add changes them.
 */
internal class ReportViewModel(
    private val account: AccountSession,
    private val media: MediaFiles,
    private val target: ReportTarget,
) : ViewModel() {

    var reason by mutableStateOf<Int?>(null)
    var text by mutableStateOf("")
    var shots by mutableStateOf(listOf<ReportShot>())
    var submitting by mutableStateOf(false)

    /** 上传(或复用)新选截图 → 提交；失败全在这里给 toast */
    fun submit(reasonCode: Int, onDone: () -> Unit) {
        // Set before launch and cleared in finally, so it resets on every exit path, including the
        // early return after a failed upload.
        submitting = true
        viewModelScope.launch {
            try {
                val keys = ArrayList<String>(shots.size)
                for (shot in shots) {
                    // A shot that already has a key from an earlier attempt is reused, so a retry
                    // only uploads the shots still missing one.
                    keys += shot.key ?: try {
                        // The key is written back by matching id, so the right shot gets it even
                        // if the list was replaced in the meantime.
                        upload(shot.uri).also { key ->
                            shots = shots.map { if (it.id == shot.id) it.copy(key = key) else it }
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine still stops when the ViewModel
                        // is cleared, instead of being reported as an upload failure.
                        throw e
                    } catch (e: Exception) {
                        ImLog.sink.log('W', "Report", "screenshot upload failed: ${e.message}", null)
                        Toasts.show("截图上传失败，请重试")
                        // The first failed upload aborts the whole submission. Keys already stored
                        // on earlier shots are kept for the next try.
                        return@launch
                    }
                }
                // The request carries the trimmed text, the keys in shot order, and the result of
                // carries(), which is null when no card qualifies.
                account.reports.submit(
                    ReportSubmit(
                        target.type, target.userId, target.groupId, target.cid, target.seqs,
                        reasonCode, text.trim(), keys, carries(),
                    ),
                )
                Toasts.show("投诉已提交，我们会尽快处理")
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // 6002：丢弃已上传的截图 key，下次提交重新上传
                if (e.code == 6002) shots = shots.map { it.copy(key = null) }
                Toasts.show(Reports.error(e.code))
            } catch (e: Exception) {
                ImLog.sink.log('W', "Report", "report failed: ${e.message}", null)
                // Failures that are not ApiException get the generic message by passing a null
                // code.
                Toasts.show(Reports.error(null))
            } finally {
                submitting = false
            }
        }
    }

    fun add(uris: List<Uri>) {
        // 截图最多 4 张
        val room = 4 - shots.size
        // For example, with 3 shots room is 1, so only the first new uri is kept; with 4 shots
        // nothing is added.
        if (room <= 0) return
        // Duplicates, and uris already attached, are dropped before the limit is applied, so they
        // never use up a slot.
        val fresh = uris.distinct()
            .filterNot { it in shots.map { s -> s.uri } }
            .take(room)
        shots = shots + fresh.map { ReportShot(UUID.randomUUID().toString(), it, null) }
    }

    fun pickReason(r: Reports.Reason) {
        reason = r.code
    }

    fun remove(shot: ReportShot) {
        shots = shots.filter { it.id != shot.id }
    }

    /** 选截图：还能加两张以上时开相册多选，只剩一张时开文件选择；没有能处理的应用时提示。 */
    fun pick(
        images: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
        files: ManagedActivityResultLauncher<Array<String>, Uri?>,
    ) {
        runCatching {
            if (4 - shots.size > 1) {
                images.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            } else {
                files.launch(arrayOf("image/*"))
            }
        }.onFailure { Toasts.show("没有可用的相册应用") }
    }

    /**
     * 挑出可随投诉附带的消息卡片；判定用的是本机校准过的 now。没有可带的返回 null
     */
    private suspend fun carries(): List<JsonObject>? {
        // Only targets of type 3 with a positive cid and at least one seq can carry message cards.
        if (target.type != 3 || target.cid <= 0) return null
        val cid = target.cid
        if (target.seqs.isEmpty()) return null
        val conv = account.db.conversations.get(cid)
        // Seqs with no stored message are dropped, and the rest are sorted by seq to keep
        // conversation order.
        val msgs = target.seqs.distinct()
            .mapNotNull { account.db.messages.bySeq(cid, it) }
            .sortedBy { it.msgSeq }
        val now = System.currentTimeMillis() + account.clockOffsetMs
        val floor = conv?.retainedFromSeq ?: 0L
        val entries = msgs.mapNotNull { m ->
            val c = Carries.of(m, floor, now) ?: return@mapNotNull null
            val json = Carries.toJson(c, true) ?: return@mapNotNull null
            m.senderId to json
        }
        // 先挑被投诉用户本人发的消息，再挑其他人的；JSON 总量不超过 512 KiB，放不下的整条跳过
        val pick = HashSet<Int>()
        var total = 0
        // The first pass takes entries sent by target.userId, the second the rest. An entry that
        // would pass 524288 bytes is skipped, but smaller later ones can still fit: with 500000
        // used, 30000 bytes is skipped and 20000 is taken.
        for (isRead in listOf(true, false)) {
            for ((i, e) in entries.withIndex()) {
                val mine = e.first == target.userId
                if (mine != isRead) continue
                val bytes = e.second.toString().toByteArray().size
                val next = total + bytes
                if (next <= 524288) {
                    pick += i
                    total = next
                }
            }
        }
        // Filtering by index keeps seq order, whichever pass picked each entry.
        val list = entries.filterIndexed { i, _ -> i in pick }.map { it.second }
        return list.ifEmpty { null }
    }

    /**
     * 上传一张截图并返回 object key；临时文件无论成败都会删除
     */
    private suspend fun upload(uri: Uri): String {
        val file = File(media.prepareContainerImage(uri, true).path)
        try {
            // The upload steps run in this order: get a token, PUT the file to object storage,
            // then complete using the same object key.
            val token = account.fileApi.uploadToken(
                "image", file.name, file.length(),
                "image/jpeg", 0L,
            )
            account.objectStorage.put(token, file)
            account.fileApi.complete(token.objectKey)
            return token.objectKey
        } finally {
            file.delete()
        }
    }
}
