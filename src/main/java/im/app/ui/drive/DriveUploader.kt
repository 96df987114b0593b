/*
 * Uploads picked files into one drive folder from a coroutine in the account's scope. It describes
 * the URIs, sends one prepare request for the readable ones, and walks the results by index. On a
 * conflict it publishes an Ask and suspends until the UI completes its answer. Each kept file is
 * copied on the IO dispatcher and enqueued with the batch's holdId.
 */
package im.app.ui.drive

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.presentation.DriveUi
import im.core.protocol.DrivePrepareItem
import im.core.sync.drive.DriveTransfers
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 网盘的多文件上传流程：先整批查重（共用一次 hold），同名冲突逐个询问
 * （可"对所有冲突应用"），再把文件拷进 app 私有目录后交给 [DriveTransfers] 队列。
 * 冲突询问通过 [asking] 交给界面渲染。
 */
@Stable
class DriveUploader(private val context: Context, private val account: AccountSession) {
    /** 挂起等待用户定夺的同名冲突；界面渲染它并把（选择, 是否应用到全部）写回 [answer]。 */
    class Ask(val name: String) {
        val answer = CompletableDeferred<Pair<DriveUi.Conflict, Boolean>>()

        /** 用户的选择；[all] 为「对所有冲突应用」。 */
        fun resolve(choice: DriveUi.Conflict, all: Boolean) { answer.complete(choice to all) }
    }

    /**
     * With neverEqualPolicy, every assignment notifies readers, so each new Ask or the reset to
     * null always reaches the UI.
     */
    var asking by mutableStateOf<Ask?>(null, neverEqualPolicy())

    fun start(parentId: Long, uris: List<Uri>) {
        if (uris.isEmpty()) return
        account.scope.launch {
            try {
                val items = describe(context, uris)
                // 大小未知（读不到）的条目跳过。
                val known = items.filter { it.size >= 0 }
                if (known.isEmpty()) { Toasts.show("读不到所选的文件"); return@launch }
                val batch = account.drive.api.prepare(parentId, known.map { DrivePrepareItem(it.name, it.size) })
                var applyAll: DriveUi.Conflict? = null
                var queued = 0
                for ((i, result) in batch.items.withIndex()) {
                    // Results are matched to known items by position, so any result past the end
                    // of the list is skipped.
                    val item = known.getOrNull(i) ?: continue
                    val name = item.name
                    if (!result.ok) { Toasts.show("「$name」${DriveUi.errorHint(result.code, "")}"); continue }
                    val choice = when {
                        // Once an answer comes with the apply-to-all flag, applyAll is set. Later
                        // conflicts in the same batch reuse that choice without asking; for
                        // example, three conflicts answered once with true prompt only once.
                        result.conflictNodeId > 0L -> applyAll ?: run {
                            val a = Ask(name).also { asking = it }
                            // The loop stays suspended here until the UI completes answer.
                            val (c, applies) = a.answer.await()
                            asking = null
                            if (applies) applyAll = c
                            c
                        }
                        else -> DriveUi.Conflict.RENAME
                    }
                    // SKIP 不复制；其余先拷进 app 私有目录再入队。
                    if (choice == DriveUi.Conflict.SKIP) continue
                    val copied = withContext(Dispatchers.IO) {
                        runCatching {
                            val root = File(account.drive.context.filesDir, "drive-upload").apply { mkdirs() }
                            // A fresh UUID directory per file keeps two same-named files in one
                            // batch from overwriting each other.
                            val dir = File(root, UUID.randomUUID().toString()).apply { mkdirs() }
                            // Replacing '/' keeps the name from forming a subpath.
                            val file = File(dir, item.name.replace('/', '_'))
                            // A null stream makes the block return null. A thrown exception also
                            // becomes null through getOrNull, and both lead to the read-failure
                            // toast.
                            context.contentResolver.openInputStream(item.uri)?.use { input ->
                                file.outputStream().use { input.copyTo(it) }
                            } ?: return@runCatching null
                            file
                        }.getOrNull()
                    }
                    if (copied == null) {
                        Toasts.show("「${item.name}」读取失败")
                        continue
                    }
                    account.drive.transfers.enqueueUpload(
                        copied, item.name, parentId, batch.holdId, choice.wire,
                    )
                    queued++
                }
                if (queued > 0) Toasts.show("已加入上传列表")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the general catch below does not swallow it.
                throw e
            } catch (e: Exception) {
                driveFail(e, "prepare upload")
            }
        }
    }
}
