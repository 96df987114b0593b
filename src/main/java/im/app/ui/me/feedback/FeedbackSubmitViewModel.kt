/*
 * Keeps the feedback form as Compose state and uploads screenshots. add appends at most four
 * distinct images under random keys, and upload prepares a file from one image and returns its
 * URL.
 */
package im.app.ui.me.feedback

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import im.app.AccountSession
import im.app.CrashLog
import im.app.media.MediaFiles
import im.app.media.prepareContainerImage
import im.data.network.FeedbackDeviceDto
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

/** 提交反馈：类型、文字、截图，以及是否附带崩溃信息。 */
class FeedbackSubmitViewModel(internal val account: AccountSession, private val media: MediaFiles) : ViewModel() {
    var type by mutableIntStateOf(1)
    var text by mutableStateOf("")
    var shots by mutableStateOf<List<FeedbackShot>>(emptyList())
    var includeCrash by mutableStateOf(true)
    var submitting by mutableStateOf(false)
    /** 本轮提交的客户端标识，创建时生成一次。 */
    val clientFeedbackId: String = UUID.randomUUID().toString()

    fun add(uris: List<Uri>) {
        // 最多 4 张截图
        val room = 4 - shots.size
        // With four shots held, further picks are ignored.
        if (room <= 0) return
        // Repeats in the pick and uris already held are dropped before trimming, e.g. two held and
        // three new picks keeps the first two new ones.
        val fresh = uris.distinct().filter { u -> shots.none { it.uri == u } }.take(room)
        shots = shots + fresh.map { FeedbackShot(key = UUID.randomUUID().toString(), uri = it) }
    }

    fun remove(shot: FeedbackShot) {
        shots = shots.filter { it.key != shot.key }
    }

    /** 提交：正在提交或正文为空 / 超过 500 字时不发；崩溃记录在点按时取一次。 */
    fun submit(device: FeedbackDeviceDto, crash: CrashLog.Entry?, onSubmitted: (String) -> Unit) {
        // submitting is set just before launching, so a double tap sends only one request.
        if (submitting) return
        val content = text.trim()
        // The limit counts code points, not UTF-16 chars.
        if (content.isEmpty() || content.codePointCount(0, content.length) > 500) return
        submitting = true
        viewModelScope.launch(block = FeedbackSubmitAction(this, crash, device, onSubmitted, null))
    }

    /** 上传单张截图 → URL：uploadToken、PUT、complete 后返回 fileUrl，临时文件总会删除。 */
    internal suspend fun upload(uri: Uri): String {
        val f = java.io.File(media.prepareContainerImage(uri, true).path)
        try {
            val r = account.fileApi.uploadToken("image", f.name, f.length(), "image/jpeg", 0L)
            account.objectStorage.put(r, f)
            // Completion runs only after put returns, and a throw at any step skips it and returns
            // no URL.
            account.fileApi.complete(r.objectKey)
            return r.fileUrl
        } finally { f.delete() }
    }

}
