/*
 * Clears the app's caches and totals the bytes shown on the storage page, with one predicate
 * deciding which files under the cache dir survive a clear. That predicate protects files tied to
 * live work: an update download or pending install, an account migration, drive transfers and
 * non-report files in crash dirs. The same predicate is handed to the cache-dir sweep, the
 * previews and crash sweep, and the size sums, so the bytes reported as clearable match what a
 * clear removes. The totals add cache, chat media, WebView data and database bytes, each computed
 * on the IO dispatcher.
 */
package im.app.media

import android.content.Context
import android.webkit.WebView

import coil3.SingletonImageLoader

import im.app.AccountSession
import im.app.CrashLog
import im.app.update.AppUpdater
import im.core.model.ImLog
import im.core.presentation.AppUpdate

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * File-system and disk-cache management: the app's cache sweep, the sub-app (WebView) clear and
 * the storage report ([totalBytes]).
 *
 * Owns the single definition of "is this file cache that may be cleared" ([keepInCache]), shared
 * by [clearCache] and the [totalBytes] report.
 */
class StorageSpace(
    context: Context,
    private val account: AccountSession,
    private val media: MediaFiles,
    private val updater: AppUpdater,
) {
    /**
     * Application context, so this long-lived object never holds on to the caller's Activity.
     */
    private val app = context.applicationContext

    /** Sweep over the cache dir; built fresh on every use. */
    private val sweep: CacheSweep
        get() = CacheSweep(
            roots = listOf(app.cacheDir),
            patterns = WebViewFiles.CACHE_NAMES + "image_cache" + "image_cache_full" + "video_cache",
            keep = ::keepInCache,
        )

    /**
     * The chat media used by chats, scanned live. [MediaFiles.keepDir] is passed as the keep tree.
     */
    val chatFiles = ChatFileScanner(
        db = account.db,
        copyDirOf = media::copyDirOf,
        keepRoot = media.keepDir,
        cleanRoots = listOf(media.keepDir, media.mediaDir),
    )

    /** "Is this file kept when the cache is cleared?" */
    internal fun keepInCache(f: File): Boolean {
        // Names ending in .part are kept wherever they lie, before any directory test runs.
        if (f.name.endsWith(".part")) return true
        val parent = f.parentFile?.name
        val cacheRoot = CacheSweep.pathOf(app.cacheDir)
        val path = CacheSweep.pathOf(f)
        // First directory below the cache dir; null for files directly in it or outside it
        val top = if (path.startsWith(cacheRoot + File.separator)) {
            val rest = path.substring(cacheRoot.length + 1)
            // With cacheRoot "/c", path "/c/updates/a.apk" leaves rest "updates/a.apk" and gives
            // top "updates"; "/c/x" leaves rest "x", which has no separator, so substringBefore
            // returns rest itself and top is null.
            rest.substringBefore(File.separatorChar, rest).takeIf { it != rest }
        } else null
        if (top == "updates") {
            val state = updater.state.value
            // Since && binds tighter than ||, a Downloading state keeps everything under updates,
            // while NeedsPermission and Installing keep only the file whose path matches.
            if (state is AppUpdater.State.Downloading
                || state is AppUpdater.State.NeedsPermission && state.file.path == f.path
                || state is AppUpdater.State.Installing && state.file.path == f.path) return true
            // A failed decode becomes null, so the file is not kept.
            return runCatching {
                AppUpdate.decodePending(updater.prefs.getString("pending_install", null))
            }.getOrNull()?.filePath == f.path
        }
        // Migration files are kept only while the account reports migrating.
        if (top == "migrate-in") return account.migrating.value
        // Drive downloads are kept while any transfer has a progress entry.
        if (top == "drive-download") return account.drive.transfers.progress.value.isNotEmpty()
        // Inside a crash dir only the crash-* reports may be cleared
        if (parent == "crash" && !f.name.startsWith("crash-")) return true
        return false
    }

    /**
     * Clears the sub-app files and the WebView cache. Runs on Main and is not cancelled with the
     * caller. Returns the (already destroyed) WebView used for the clear, or the failure.
     */
    suspend fun clearSubApps(): Result<WebView> = withContext(NonCancellable + Dispatchers.Main) {
        // Main is needed because a WebView must be created on the main thread, and NonCancellable
        // lets the clear finish even if the caller is cancelled.
        SubAppWebData.clear(app)
        runCatching { WebView(app).apply { clearCache(true); destroy() } }
            .onFailure { ImLog.w("StorageSpace", "clear webview cache failed", it) }
    }

    /**
     * Wipes every clearable cache root, the image and video caches, previews and crash logs.
     * Files kept by [keepInCache] survive.
     */
    suspend fun clearCache(): Unit = withContext(Dispatchers.IO) {
        // Reads the sweep getter, so the cache dir is scanned afresh here.
        sweep.clear()
        // Memory and disk image caches plus the video cache; a failure here doesn't stop the rest
        runCatching {
            val loader = SingletonImageLoader.get(app)
            loader.diskCache?.clear()
            loader.memoryCache?.clear()
            VideoCache.get(app).clear()
        }.onFailure { ImLog.w("StorageSpace", "clear image caches failed", it) }
        VideoCache.clear(app)
        // No patterns are given for these roots; keepInCache still spares non-report files in the
        // crash dir.
        CacheSweep(
            roots = listOf(File(media.context.filesDir, "previews").apply { mkdirs() }, File(app.filesDir, "crash")),
            patterns = emptySet(),
            keep = ::keepInCache,
        ).clear()
        CrashLog.clear()
    }

    /** Clearable cache bytes: the cache sweep, image caches, video cache, previews and crash logs. */
    internal suspend fun cacheBytes(): Long = withContext(Dispatchers.IO) {
        // Inside run, keep is the sweep's own keepInCache, so kept files are left out of the
        // count, mirroring clearCache.
        val swept = sweep.run { entries().sumOf { CacheSweep.sizeOf(it, keep) } }
        val images = listOf(File(app.cacheDir, "image_cache"), File(app.cacheDir, "image_cache_full"))
            .sumOf { CacheSweep.sizeOf(it) { false } }
        val total = images + swept + VideoCache.bytes(app)
        val local = listOf(File(media.context.filesDir, "previews").apply { mkdirs() }, File(app.filesDir, "crash"))
            .sumOf { CacheSweep.sizeOf(it, ::keepInCache) }
        total + local
    }

    /** Bytes of the WebView data dirs and the WebView caches in the cache dir. */
    internal suspend fun subAppBytes(): Long = withContext(Dispatchers.IO) {
        val dataDir = app.dataDir
        val cacheDir = app.cacheDir
        val webViewDirs = dataDir.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("app_webview") }
            .orEmpty()
        // Only WebView cache dirs that exist are summed; the same names feed the sweep's patterns.
        val webViewCaches = WebViewFiles.CACHE_NAMES.map { File(cacheDir, it) }.filter { it.exists() }
        (webViewDirs + webViewCaches).sumOf { CacheSweep.sizeOf(it) { false } }
    }

    /** Bytes of the chat database file and its companions (`<name>-*`, `<name>.*`). */
    internal suspend fun chatRecordBytes(): Long = withContext(Dispatchers.IO) {
        val dbFile = account.dbFile
        val name = dbFile.name
        dbFile.parentFile?.listFiles()
            ?.filter { it.isFile && (it.name == name || it.name.startsWith("$name-") || it.name.startsWith("$name.")) }
            .orEmpty()
            .sumOf { it.length() }
    }

    /** Total bytes the storage page lists: caches, chat media, sub-app data and the chat database. */
    suspend fun totalBytes(): Long =
        cacheBytes() + chatFiles.scan().total + subAppBytes() + chatRecordBytes()
}
