/*
 * Holds the drive transfer queue's private helpers, which run a transfer's task by its taskId, run
 * one pump pass and hash local files through FileHash.
 *
 * Runs a persistent queue of drive uploads and downloads. The enqueue methods write a
 * DriveTransfer row and call pump, which launches runTask for pending rows, at most three at a
 * time, under the mutex. runTask marks the row running, branches on direction to upload or
 * download, and retries non-API failures with backoff before recording Failed. Durable state such
 * as state, object key and node id lives in database rows, while byte progress lives only in an
 * in-memory StateFlow. Each ending job removes itself from the running map and pumps again, so the
 * queue drains without an outside scheduler.
 */
package im.core.sync.drive

import im.core.model.ApiException
import im.core.model.DriveTransfer
import im.core.model.ImLog
import im.core.network.Clock
import im.core.protocol.DriveNode
import im.core.sync.FileHash
import im.core.sync.SendChain
import im.core.sync.drive.DriveTransferProgress.Phase
import im.data.network.AppApi
import im.data.network.FileApiImpl
import im.data.network.OkHttpDriveDownloader
import im.data.network.OkHttpObjectStorage
import im.data.room.RoomImDatabase
import android.content.Context
import android.content.Intent
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.coroutines.CoroutineContext

/**
 * Drive 文件传输引擎：上传与下载任务的排队、持久化、暂停恢复与重试。
 *
 *   - 上传：先做秒传探测，未命中则 [FileApiImpl.uploadToken] → [OkHttpObjectStorage.put] → [FileApiImpl.complete]；
 *     大于 8 MiB 的文件改走 [SendChain] 分片直传。拿到文件 URL 后调 drive/uploads/commit 落到目标目录。
 *   - 下载：取 signedUrl → [OkHttpDriveDownloader] 写入 .part → rename 为目标文件。
 * 失败按 2s→8s→30s 退避重试至多 3 次。
 */
class DriveTransfers(
    private val context: Context,
    internal val db: RoomImDatabase,
    private val api: AppApi,
    private val files: FileApiImpl,
    /** 直传对象存储；null 表示未配置，上传会失败。 */
    private val storage: OkHttpObjectStorage?,
    private val downloader: OkHttpDriveDownloader,
    private val scope: CoroutineScope,
    private val hashContext: CoroutineContext,
    /** 传输完成后的回调。 */
    private val onDownloaded: suspend (DriveTransfer, File) -> Unit = { _, _ -> },
    private val onUploaded: suspend (DriveTransfer) -> Unit = {},
) {
    private val clock = Clock.System
    // Random UUID strings serve as task ids and are also sent as client_req_id on every commit
    // attempt for that task.
    private val newId: () -> String = { UUID.randomUUID().toString() }
    // 同时跑的任务数。
    private val concurrency = 3

    // 退避时间（ms）
    private val retryDelaysMs = listOf(2_000L, 8_000L, 30_000L)

    // Used only by put, for files larger than 8 MiB.
    private val multipart = SendChain(db)

    // Guards running, so pump's count-and-launch and the removals from pause, cancel and runTask
    // never interleave.
    private val lock = Mutex()
    // Maps task id to its launched Job. Its size is what pump subtracts from the limit, and pause
    // and cancel take the Job from here to cancel it.
    private val running = HashMap<String, Job>()

    /** 各任务进度 [taskId -> DriveTransferProgress]。 */
    private val _progress = MutableStateFlow<Map<String, DriveTransferProgress>>(emptyMap())
    // Held in memory only, so it starts empty after a restart. markProgress adds entries, and
    // clearProgress drops them when a job ends or is cancelled.
    val progress: StateFlow<Map<String, DriveTransferProgress>> = _progress.asStateFlow()

    // Comes from the database, so observers see persisted state changes but not byte progress.
    val tasks: Flow<List<DriveTransfer>>
        get() = db.driveTransfers.observeAll()

    /** 应用启动时调：删掉 30 天前的任务记录及其本地文件，在事务内复位残留的运行态任务，然后推进队列。 */
    suspend fun start() {
        // 2,592,000,000 ms is 30 × 86,400,000. The deleted rows are returned so their local files
        // can be discarded as well.
        db.driveTransfers.deleteOlderThan(clock.now() - 2_592_000_000L)
            .forEach { discardFiles(it) }
        // Must happen before pump, because pump only launches pending rows and would never pick up
        // rows left in the running state.
        db.transaction { db.driveTransfers.recoverRunning() }
        pump()
    }

    /** 上传本地文件到 parentId 指定的目录。 */
    suspend fun enqueueUpload(
        file: File,
        name: String,
        parentId: Long,
        holdId: Long,
        onConflict: String?,
    ): String {
        val now = clock.now()
        val task = DriveTransfer(
            taskId = newId(),
            direction = 1, // 1 = 上传
            localPath = file.path,
            name = name,
            size = file.length(),
            parentId = parentId,
            onConflict = onConflict.orEmpty(),
            holdId = holdId,
            createdAt = now,
            updatedAt = now,
        )
        // The row is written before pump, so pump's database read sees it. It may still wait if
        // three jobs are already running.
        db.driveTransfers.upsert(task)
        pump()
        return task.taskId
    }

    /** 下载服务器节点到本地文件 [dest]。 */
    suspend fun enqueueDownload(nodeId: Long, name: String, fileSize: Long, dest: File): String {
        val now = clock.now()
        val task = DriveTransfer(
            taskId = newId(),
            direction = 2, // 2 = 下载
            localPath = dest.path,
            name = name,
            size = fileSize,
            nodeId = nodeId,
            createdAt = now,
            updatedAt = now,
        )
        db.driveTransfers.upsert(task)
        pump()
        return task.taskId
    }

    /** 暂停：取消正在跑的协程并更新任务状态。 */
    suspend fun pause(id: String) {
        // Removing the Job frees its slot at once for the next pump.
        val job = lock.withLock { running.remove(id) }
        job?.cancel()
        // Only Failed or Running rows become Paused. For any other state the change returns null,
        // so the row is not written, and a Pending row stays launchable.
        update(id) { t -> if (t.state == DriveTransferState.Failed || t.state == DriveTransferState.Running) t.copy(state = DriveTransferState.Paused) else null }
    }

    suspend fun resume(id: String) {
        // Sets any existing row to Pending, whatever its previous state.
        update(id) { t -> t.copy(state = DriveTransferState.Pending) }
        pump()
    }

    /** 取消：删任务记录，未完成的任务一并删其本地文件（上传为源文件，下载为 .part）。取消不删远端节点。 */
    suspend fun cancel(id: String) {
        val job = lock.withLock { running.remove(id) }
        job?.cancel()
        // Read after the job is cancelled. If the row is already gone, nothing else happens.
        val task = db.driveTransfers.get(id) ?: return
        db.driveTransfers.delete(listOf(id))
        // Finished rows keep their files: an uploaded source was already deleted after commit, and
        // a finished download's file is the result.
        if (!task.finished) discardFiles(task)
        clearProgress(id)
    }

    /** 清除指定方向上已结束的任务记录。 */
    suspend fun clearFinished(direction: Int) {
        val ids = db.driveTransfers.all()
            .filter { it.finished && it.direction == direction }
            .map { it.taskId }
        db.driveTransfers.delete(ids)
    }

    /** 从进度映射中移除该任务。 */
    fun clearProgress(id: String) {
        _progress.update { it - id }
    }

    /** 推进队列：启动待办任务直到并发上限。 */
    suspend fun pump() {
        // Read outside the lock, so a listed row may already be running. The containsKey check
        // below skips it.
        val pending = db.driveTransfers.all().filter { it.state == 1 } // 1 = 待办
        lock.withLock {
            // Example: with 2 jobs running there is 1 slot, so of 5 pending rows only the first is
            // launched. The rest wait until a finishing job pumps again.
            var slots = concurrency - running.size
            for (t in pending) {
                if (slots <= 0) break
                if (running.containsKey(t.taskId)) continue
                running[t.taskId] = scope.launch { runTask(t.taskId) }
                slots--
            }
        }
        // While transfers run, the drive's foreground service keeps the process alive and shows
        // their progress; it is named by class, as it lives with the drive screens.
        if (pending.isNotEmpty()) {
            runCatching { context.startService(Intent().setClassName(context, "im.app.drive.DriveTransferService")) }
                .onFailure { ImLog.w("DriveTransfers", "start transfer service failed", it) }
        }
    }

    // -- 任务执行（上传 / 下载 / 重试 / 退避）

    private suspend fun runTask(id: String) {
        try {
            val task = db.driveTransfers.get(id) ?: return
            // Checked again because the row may have been paused, cancelled or changed between
            // pump's read and this job starting.
            if (task.state != 1) return // 只跑待办任务
            update(id) { t -> t.copy(state = DriveTransferState.Running) }
            var attempt = 0
            while (true) {
                try {
                    if (task.direction == 1) upload(id) else download(id)
                    break
                } catch (e: CancellationException) {
                    // Rethrown so pause or cancel stop the loop without marking the row Failed.
                    // The finally block still runs.
                    throw e
                } catch (e: ApiException) {
                    // API errors are final and are never retried.
                    ImLog.w("DriveTransfers", "transfer $id failed: ${e.code}", e)
                    update(id) { t -> t.copy(state = DriveTransferState.Failed, errorCode = e.code) }
                    break
                } catch (e: Exception) {
                    // Trace: failures at attempt 0, 1 and 2 wait 2s, 8s and 30s. The fourth
                    // failure finds attempt 3 ≥ 3 and records Failed, so there are at most four
                    // tries.
                    if (attempt >= retryDelaysMs.size) {
                        // 重试用尽：记为失败
                        ImLog.w("DriveTransfers", "transfer $id failed after retries", e)
                        update(id) { t -> t.copy(state = DriveTransferState.Failed, errorCode = -1) }
                        break
                    }
                    // Skips the backoff so a missing source fails at once, with its own code -2.
                    if (e is SourceGone) {
                        update(id) { t -> t.copy(state = DriveTransferState.Failed, errorCode = -2) }
                        break
                    }
                    attempt++
                    delay(retryDelaysMs[attempt - 1])
                }
            }
        } finally {
            // 任务结束（完成 / 失败 / 取消）：从运行表移除、清进度，再推进队列。
            val self = currentCoroutineContext()[Job]
            lock.withLock { if (running[id] === self) running.remove(id) }
            // Progress is cleared on every exit path, including cancellation.
            clearProgress(id)
            // Pumps in a new coroutine because this one is ending. Nothing is launched once the
            // scope is cancelled.
            if (scope.isActive) scope.launch { pump() }
        }
    }

    private suspend fun upload(id: String) {
        var task = db.driveTransfers.get(id) ?: return
        val file = File(task.localPath)
        // A saved objectKey means an earlier attempt already stored the bytes, so a retry after a
        // failed commit goes straight to commit.
        var objectKey = task.objectKey
        // 尚无已落盘的结果：先秒传探测，未命中再传字节，并把结果写进任务，之后重跑时可直接提交。
        if (objectKey.isEmpty()) {
            // Thrown as SourceGone so runTask fails the task instead of retrying.
            if (!file.isFile) throw SourceGone("source file is gone")
            // instant returns null on a miss or on any non-cancellation error, which falls through
            // to a real put.
            objectKey = instant(task, file) ?: put(task, file)
            // A null result means the row was deleted meanwhile, as by cancel, so the commit is
            // skipped.
            task = update(id) { t -> t.copy(objectKey = objectKey) } ?: return
        }
        val node = api.http.post(
            "/drive/uploads/commit",
            buildJsonObject {
                put("client_req_id", task.taskId)
                put("hold_id", task.holdId)
                put("parent_id", task.parentId)
                put("name", task.name)
                put("url", objectKey)
                // on_conflict is sent only when the task has a non-empty value.
                if (task.onConflict.isNotEmpty()) put("on_conflict", task.onConflict)
            },
            DriveNode.serializer(),
            true,
        )
        // The node id returned by commit is stored on the finished row.
        val uploaded = update(id) { t -> t.copy(doneBytes = t.size, state = DriveTransferState.Finished, errorCode = 0, nodeId = node.nodeId) }
            ?: return
        // commit 已成功，删除本地源文件。
        file.delete()
        onUploaded(uploaded)
    }

    /** 秒传探测：算本地文件 sha256 询问服务器，命中返回已有文件的 URL，否则返回 null。 */
    private suspend fun instant(task: DriveTransfer, file: File): String? {
        return try {
            // Hashing runs on hashContext, not on the job's own context.
            val sha256 = withContext(hashContext) { hashFile(file) }
            // A null response counts as a miss.
            val resp = files.instantUpload("drive", task.name, file.length(), "application/octet-stream", sha256)
                ?: return null
            // A hit with an empty URL also counts as a miss.
            if (resp.hit && resp.fileUrl.isNotEmpty()) resp.fileUrl else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // 当未命中，照常上传。
            null
        } catch (e: Exception) {
            ImLog.w("DriveTransfers", "instant check failed, uploading normally: ${e.message}")
            null
        }
    }

    /** 把文件字节传到对象存储，返回文件 URL。 */
    private suspend fun put(task: DriveTransfer, file: File): String {
        // Missing storage raises a plain IOException, which runTask retries through the full
        // backoff before recording Failed.
        val st = storage ?: throw IOException("object storage not configured")
        // 传字节进度上报到内存进度映射（不写库）。
        val report: (Float) -> Unit = { p -> markProgress(task.taskId, Phase.Uploading, p) }
        // 大于 8 MiB 的文件走分片直传。
        if (file.length() > 8L * 1024 * 1024) {
            // The threshold is 8 × 1024 × 1024 = 8,388,608 bytes. A file of exactly that size
            // still takes the single put below.
            return multipart.upload(files, st, "drive", file, task.name, "application/octet-stream", report)
        }
        // 小文件：取 token → 直传对象存储 → 通知完成。
        val token = files.uploadToken("drive", task.name, file.length(), "application/octet-stream", 0L)
        st.put(token, file) { sent -> report(sent.toFloat() / file.length()) }
        // The token's fileUrl, not its objectKey, is returned; upload saves it as objectKey and
        // sends it as url on commit.
        files.complete(token.objectKey)
        return token.fileUrl
    }

    /** 把任务 [id] 的阶段 [phase] 与进度 [progress] 写进进度映射。 */
    private fun markProgress(id: String, phase: Phase, progress: Float) {
        // Replaces any earlier entry for the task.
        _progress.update { it + (id to DriveTransferProgress(phase, progress)) }
    }

    private suspend fun download(id: String) {
        val task = db.driveTransfers.get(id) ?: return
        val opened = api.open(task.nodeId, task.versionId)
        // ApiException makes runTask fail the task without retrying.
        if (!opened.allowDownload) throw ApiException(19002, "download not allowed")

        val dest = File(task.localPath)
        // Bytes land in .part first, so dest only appears once complete. cancel deletes this .part
        // file.
        val tmp = File(task.localPath + ".part")
        dest.parentFile?.mkdirs()
        // Clamped to 0..1 before it reaches the progress map.
        val report: (Float) -> Unit = { p -> markProgress(id, Phase.Downloading, p.coerceIn(0f, 1f)) }
        downloader.download(opened.signedUrl, tmp, task.size) { done -> report(done.toFloat() / task.size) }
        // 写完后把 .part 改名为目标文件。
        if (dest.exists()) dest.delete()
        // A failed rename is an IOException, which runTask retries by downloading again from a
        // fresh signedUrl.
        if (!tmp.renameTo(dest)) throw IOException("rename ${tmp.path} failed")
        val downloaded = update(id) { t -> t.copy(doneBytes = t.size, state = DriveTransferState.Finished, errorCode = 0) }
            ?: return
        onDownloaded(downloaded, dest)
    }

    /** 在事务内读取任务并应用 [change] 后写回；任务不存在或 [change] 返回 null 时不写，返回 null。 */
    private suspend fun update(id: String, change: (DriveTransfer) -> DriveTransfer?): DriveTransfer? =
        db.transaction {
            // Read and write happen in one transaction, so a concurrent pause or cancel cannot
            // slip between them.
            val next = db.driveTransfers.get(id)?.let(change)
            if (next != null) db.driveTransfers.upsert(next)
            next
        }

    /** 本地源文件已不存在：不再重试，直接失败。 The source of a transfer is gone. */
    class SourceGone(message: String?) : IOException(message)

    private suspend fun pumpTransfer(transfer: DriveTransfer) {
        runTask(transfer.taskId)
    }

    private suspend fun pumpOnce() {
        pump()
    }

    /** Raw hex-encoded SHA-256 of a local file. */
    private suspend fun hashFile(file: File): String = FileHash.sha256Hex(file)

    companion object {
        /**
         * Uploads delete the source file. Downloads delete only the .part file and leave any
         * existing dest in place.
         */
        private fun discardFiles(task: DriveTransfer) {
            val source = File(task.localPath)
            if (task.direction == 1) source.delete() else File(task.localPath + ".part").delete()
        }
    }
}
