/*
 * Keeps at most one cached APK, plus its partial download, in the cache's updates folder, and
 * reuses a cached copy whose length and SHA-256 match the manifest. Otherwise fetchToPart fills a
 * .part file, which is accepted only when its length and hash match, then renamed to the final
 * name.
 */
/*
 * Downloads an update package and installs it as a suspend extension on AppUpdater, turning any
 * non-cancellation failure into a user-facing Failed state. The download reports progress through
 * a listener built for this manifest and forced flag, then install receives the downloaded file.
 * The shared _state flow is rewritten only while it still shows this same manifest downloading, so
 * a state set in the meantime, such as a newer manifest, is left untouched.
 */
package im.app.update

import im.core.model.ImLog
import im.core.presentation.AppUpdate
import im.core.presentation.DownloadFailure
import im.core.presentation.UpdateManifest
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/** Downloads, verifies, caches. Returns the verified APK file. */
internal suspend fun AppUpdater.download(manifest: UpdateManifest, onProgress: (Float) -> Unit): File {
    val dir = File(context.cacheDir, "updates").apply { mkdirs() }
    val target = File(dir, "im-${manifest.versionCode}.apk")
    val part = File(dir, "im-${manifest.versionCode}-${manifest.sha256.take(16)}.apk.part")
    // Removes every other file, such as APKs and parts from earlier versions.
    dir.listFiles()?.forEach { if (it.name != target.name && it.name != part.name) it.delete() }
    if (target.exists() && target.length() == manifest.size && sha256(target) == manifest.sha256) {
        return target
    }
    target.delete()
    var resumeFrom = fetchToPart(part, manifest, onProgress)
    var attempt = 0
    while (true) {
        // Cancellation is checked before each hashing pass.
        currentCoroutineContext().ensureActive()
        if (part.length() == manifest.size && sha256(part) == manifest.sha256) break
        val reason = "checksum mismatch"
        part.delete()
        ImLog.sink.log('W', "AppUpdater", "update $reason (reused $resumeFrom bytes, attempt $attempt)", null)
        // A mismatch is retried once, and only when the previous attempt resumed from reused bytes.
        if (attempt != 0 || resumeFrom <= 0) {
            throw AppUpdater.DownloadRejected(DownloadFailure.Checksum, reason)
        }
        attempt++
        resumeFrom = fetchToPart(part, manifest, onProgress)
    }
    if (!part.renameTo(target)) throw IOException("rename failed")
    return target
}

/**
 * 下载并安装更新包。下载失败时，若状态仍停在该 [manifest] 的下载中，
 * 则改为 [AppUpdater.State.Failed] 并附上给用户的文案。
 */
suspend fun AppUpdater.startDownload(manifest: UpdateManifest, forced: Boolean) {
    try {
        // 下载
        val file = download(manifest, updateProgressListener(manifest, forced))
        // Checks again after the download returns, so a job cancelled during the download never
        // goes on to install the file.
        currentCoroutineContext().ensureActive()
        install(manifest, forced, file)
    } catch (e: CancellationException) {
        // 取消透传，不吞掉，保证协程取消语义
        throw e
    } catch (e: Exception) {
        // 协程已取消时不写 Failed
        if (!currentCoroutineContext().isActive) return
        ImLog.w("AppUpdater", "download update failed", e)
        // DownloadRejected 自带失败类型；其余沿 cause 链（最多 8 层）查找磁盘已满的迹象，
        // 找到即视为存储不足，否则视为网络问题。
        val failure = if (e is AppUpdater.DownloadRejected) {
            e.failure
        } else if (generateSequence<Throwable>(e) { it.cause }.take(8).any {
                val message = it.message ?: ""
                message.contains("ENOSPC") || message.contains("No space left", ignoreCase = true)
            }
        ) {
            DownloadFailure.NoSpace
        } else {
            DownloadFailure.Network
        }
        // update retries the lambda on a concurrent change, so the manifest check always runs
        // against the latest state.
        _state.update {
            if (it is AppUpdater.State.Downloading && it.manifest == manifest) {
                // Any failure kind other than Network or NoSpace falls through to the checksum
                // message.
                val message = when (failure) {
                    DownloadFailure.Network -> "网络不可用，请稍后再试"
                    // 在安装包大小之外再多留 20 MB 余量
                    DownloadFailure.NoSpace ->
                        "手机存储空间不足，请清理出 " + AppUpdate.sizeText(manifest.size + 20L * 1024 * 1024) + " 以上后重试"
                    else -> "安装包校验失败，请重试"
                }
                AppUpdater.State.Failed(manifest, forced, message)
            } else {
                it
            }
        }
    }
}
