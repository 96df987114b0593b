/*
 * Connects a DriveTransfers instance to the app's media storage and download log, and publishes
 * folder ids on changed. DriveTransfers gets two callbacks: one passes a transfer and its
 * temporary file to saveDownload, the other emits the transfer's parentId. Nothing starts until
 * start is called, and transfers then wait for enabled to be true.
 */
package im.app.drive

import android.content.Context
import im.app.DownloadLog
import im.app.media.MediaFiles
import im.core.model.DriveTransfer
import im.core.model.ImLog
import im.core.sync.drive.DriveTransfers
import im.data.network.AppApi
import im.data.network.FileApiImpl
import im.data.network.OkHttpDriveDownloader
import im.data.network.OkHttpObjectStorage
import im.data.room.RoomImDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 云盘 session —— 传输任务的启动, 下载落盘, 以及文件夹变更通知.
 */
class DriveSession(
    val context: Context,
    val api: AppApi,
    private val media: MediaFiles,
    private val downloads: DownloadLog,
    private val scope: CoroutineScope,
    val enabled: StateFlow<Boolean>,
    db: RoomImDatabase,
    files: FileApiImpl,
    storage: OkHttpObjectStorage?,
    downloader: OkHttpDriveDownloader,
) {
    /**
     * tryEmit never suspends. With no subscribers the id is dropped, and once 16 ids are waiting
     * for a slow subscriber it returns false and drops the id.
     */
    private val _changed = MutableSharedFlow<Long>(extraBufferCapacity = 16)

    /** 内容有变的文件夹 id (parentId). */
    val changed: SharedFlow<Long> = _changed.asSharedFlow()

    /** 下载完成 → 存入 Downloads; 任务结束 → 通知其所在文件夹变更. */
    val transfers = DriveTransfers(
        context,
        db,
        api,
        files,
        storage,
        downloader,
        scope,
        Dispatchers.IO,
        { transfer: DriveTransfer, file: File -> saveDownload(transfer, file) },
        { transfer: DriveTransfer -> _changed.tryEmit(transfer.parentId) },
    )

    fun start() {
        // 等云盘开启后再启动传输
        scope.launch {
            // Returns at once if enabled is already true.
            enabled.filter { it }.first()
            // A failure is only logged, and nothing retries it.
            runCatching { transfers.start() }
                .onFailure { ImLog.sink.log('W', "DriveSession", "start transfers failed", it) }
        }
        scope.launch {
            // Each value is discarded, so this only keeps the tasks flow collected.
            transfers.tasks.collect { }
        }
    }

    fun notifyChanged(parentId: Long) {
        _changed.tryEmit(parentId)
    }

    /** 临时文件存入 Downloads 并记入 downloadLog; 无论成败都删除临时文件. */
    private suspend fun saveDownload(transfer: DriveTransfer, file: File) {
        val mime = media.mimeOfName(transfer.name)
        try {
            val uri = media.saveToDownloads(file, transfer.name, mime)
            // The length is read here, before the finally block deletes the file.
            downloads.add(transfer.name, file.length(), mime, "app", "云盘", uri, "")
        } finally {
            // The file is deleted even when saving throws, and the exception still reaches the
            // caller.
            file.delete()
        }
    }
}
