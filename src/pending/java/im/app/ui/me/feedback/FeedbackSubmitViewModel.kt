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
import im.app.AccountSession
import im.app.media.MediaFiles
import java.io.File
import java.util.UUID

/** 提交反馈：类型、文字、截图，以及是否附带崩溃信息。 */
class FeedbackSubmitViewModel(private val account: AccountSession, private val media: MediaFiles) : ViewModel() {
    var type by mutableIntStateOf(1); private set
    var text by mutableStateOf(""); private set
    var shots by mutableStateOf<List<FeedbackShot>>(emptyList()); private set
    var includeCrash by mutableStateOf(true); private set
    var submitting by mutableStateOf(false); private set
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

    /** 上传单张截图 → URL：uploadToken、PUT、complete 后返回 fileUrl，临时文件总会删除。 */
    private suspend fun upload(uri: Uri): String {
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
