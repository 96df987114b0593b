/*
 * The app's local media files: where attachments, kept copies, downloads, camera shots and mini-app
 * container files live, how a URL maps to its local copy, and the hand-off to the gallery,
 * Downloads and other apps. One instance per process (AppGraph.media); the signer of the current
 * account is asked for on every signed download.
 */
package im.app.media

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import im.core.model.ImLog
import im.core.sync.FileSigner
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class MediaFiles(
    val context: Context,
    val okHttp: OkHttpClient,
    /** The current account's file signer, or null when signed out. */
    val signer: () -> FileSigner?,
) {
    /** Attachments being sent (prepared images, staged files and videos). */
    val mediaDir: File get() = File(context.filesDir, "media").also { it.mkdirs() }
    /** Chat files the user keeps (opened, saved or kept videos), one folder per URL. */
    val keepDir: File get() = File(context.filesDir, "keep").also { it.mkdirs() }
    /** Clearable downloads (drive files and other one-off fetches), one folder per key. */
    val downloadDir: File get() = File(context.cacheDir, "download").also { it.mkdirs() }
    /** Photos and videos taken with the camera page, until they are sent. */
    val cameraDir: File get() = File(context.cacheDir, "camera").also { it.mkdirs() }
    /** Files a mini-app container picked, took or downloaded. */
    val containerDir: File get() = File(context.cacheDir, "container").also { it.mkdirs() }

    /** FileProvider authority for the folders above (see res/xml/media_paths.xml). */
    val authority: String get() = "${context.packageName}.files"

    private val downloadLocks = HashMap<String, DownloadLock>()

    /** Runs [block] while holding the lock of [path], so one file is downloaded once at a time. */
    suspend fun <T> withDownloadLock(path: String, block: suspend () -> T): T {
        val lock = synchronized(downloadLocks) { downloadLocks.getOrPut(path, ::DownloadLock).also { it.users++ } }
        try {
            return lock.mutex.withLock { block() }
        } finally {
            synchronized(downloadLocks) { if (--lock.users == 0) downloadLocks.remove(path) }
        }
    }

    /** Downloads [url] (signed unless [sign] is false) under [key]; see [downloadMedia]. */
    suspend fun download(
        url: String,
        name: String,
        sign: Boolean = true,
        key: String = url,
        keep: Boolean = false,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): File = downloadMedia(this, key, keep, name, url, sign, onProgress)

    /** The finished local file [download] made for [key] and [name], or null. */
    fun cachedFile(key: String, name: String): File? {
        val fileName = VideoCache.sanitize(name.ifBlank { key.substringAfterLast('/', key) })
        val dirs = listOf(
            if (key.startsWith("preview:")) File(context.filesDir, "previews") else keepDir,
            downloadDir,
        )
        return dirs.map { File(File(it, VideoCache.keyOf(key)), fileName) }
            .firstOrNull { it.isFile && it.length() > 0 }
    }

    /** Any finished local copy of [url], kept or downloaded. */
    fun localCopy(url: String): File? {
        if (url.isEmpty()) return null
        return listOf(keepDir, downloadDir).asSequence()
            .flatMap { File(it, VideoCache.keyOf(url)).listFiles().orEmpty().asSequence() }
            .firstOrNull { it.isFile && it.length() > 0 && !it.name.endsWith(".part") }
    }

    /** The folder that holds the copies of [url] in the keep area. */
    fun copyDirOf(url: String): File = File(keepDir, VideoCache.keyOf(url))

    /** The signed URL of an attachment, or [url] itself when nobody signs. */
    suspend fun signedUrl(url: String): String = signer()?.let { signedOrNull(it, url) } ?: url

    suspend fun downloadForContainer(url: String, headers: Map<String, String>): WebDownload =
        downloadForContainer(this, url, headers)

    suspend fun importContainerVideo(uri: Uri): File? = importContainerVideo(this, uri)

    suspend fun keepCachedVideo(url: String, name: String) = keepCachedVideo(this, url, name)

    /** A new, empty file in [containerDir] named after [name]. */
    fun newContainerDownload(name: String): File = File(containerDir, "${UUID.randomUUID()}-$name")

    suspend fun saveToGallery(source: File, name: String) = withContext(Dispatchers.IO) {
        SaveToGallerySuspend(this@MediaFiles, source, name)()
    }

    suspend fun saveVideoToGallery(source: File, name: String) = withContext(Dispatchers.IO) {
        SaveVideoToGallerySuspend(this@MediaFiles, source, name)()
    }

    /** Copies [source] into the public Downloads; returns where it went (see [publish]). */
    suspend fun saveToDownloads(source: File, name: String, mime: String): String = withContext(Dispatchers.IO) {
        SaveToDownloadsSuspend(this@MediaFiles, source, name, mime)()
    }

    suspend fun saveMapSnapshot(snapshot: Bitmap): File = withContext(Dispatchers.IO) {
        SaveMapSnapshotSuspend(snapshot, this@MediaFiles)()
    }

    suspend fun savedExists(loc: String): Boolean = withContext(Dispatchers.IO) { SavedExistsSuspend(loc, this@MediaFiles)() }

    /** A Uri other apps can read for a saved location (content Uri or file path). */
    fun savedUri(loc: String): Uri =
        if (loc.startsWith("content://")) Uri.parse(loc) else FileProvider.getUriForFile(context, authority, File(loc))

    /**
     * Copies [source] into the public [dir] ([collection] from Android Q on, a plain folder before)
     * as [name]; returns the content Uri or the file path.
     */
    suspend fun publish(source: File, name: String, mime: String, collection: Uri?, dir: String): String =
        withContext(Dispatchers.IO) {
            if (collection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = resolver.insert(collection, values) ?: throw IOException("insert failed")
                try {
                    (resolver.openOutputStream(uri) ?: throw IOException("open failed")).use { out ->
                        source.inputStream().use { it.copyTo(out) }
                    }
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                } catch (e: Exception) {
                    resolver.delete(uri, null, null)
                    throw e
                }
                uri.toString()
            } else {
                @Suppress("DEPRECATION")
                val folder = Environment.getExternalStoragePublicDirectory(dir).also { it.mkdirs() }
                source.copyTo(uniqueFile(folder, name)).path
            }
        }

    /** The name a provider gives [uri], else its last path segment. */
    fun displayName(uri: Uri): String =
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()

    fun mimeOfName(name: String): String = Companion.mimeOfName(name)

    fun isVideo(uri: Uri): Boolean =
        (context.contentResolver.getType(uri) ?: Companion.mimeOfName(displayName(uri))).startsWith("video/")

    /** The rotation the EXIF orientation of [uri] asks for, in degrees. */
    fun rotationOf(uri: Uri): Float =
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees.toFloat() }
        }.getOrNull() ?: 0f

    /** The camera file behind a Uri the camera page handed out, or null for any other Uri. */
    fun cameraFileOf(uri: Uri): File? {
        if (uri.scheme != "file") return null
        val file = File(uri.path ?: return null)
        return file.takeIf { it.parentFile?.canonicalPath == cameraDir.canonicalPath && it.isFile }
    }

    fun openIntent(file: File, mime: String): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(FileProvider.getUriForFile(context, authority, file), mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    fun browseIntent(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    companion object {
        /** Extensions of executables and installers, which are never sent. */
        val BLOCKED_EXT = setOf("apk", "apks", "xapk", "aab", "exe", "msi", "bat", "cmd", "com", "scr", "sh", "jar", "dex", "vbs", "ps1")

        fun mimeOfName(name: String): String =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                ?: "application/octet-stream"

        /** [name] in [dir], or "name (n).ext" with the first n that is free. */
        fun uniqueFile(dir: File, name: String): File {
            var file = File(dir, name)
            val stem = name.substringBeforeLast('.', name)
            val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
            var n = 1
            while (file.exists()) file = File(dir, "$stem (${n++})$ext")
            return file
        }

        /** [bitmap] turned by [degrees]; the same bitmap when there is nothing to turn. */
        fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
            if (degrees % 360f == 0f) return bitmap
            val turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
            if (turned !== bitmap) bitmap.recycle()
            return turned
        }
    }
}

/** The signed URL of [url], or null when the server denies it. */
internal suspend fun signedOrNull(signer: FileSigner, url: String): String? = signer.sign(url)

/** Copies [input] into [part], reporting the bytes written against [total]. */
internal fun copyWithProgress(input: InputStream, part: File, total: Long, onProgress: (Long, Long) -> Unit) {
    input.use {
        part.outputStream().use { out ->
            val buf = ByteArray(64 * 1024)
            var done = 0L
            while (true) {
                val n = it.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                done += n
                onProgress(done, total)
            }
        }
    }
}

/** The file extension for an image of [mime] named [name]. */
internal fun imageExt(mime: String, name: String): String =
    when (mime.lowercase()) {
        "image/jpeg", "image/jpg" -> "jpg"
        "image/png" -> "png"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        "image/heic", "image/heic-sequence" -> "heic"
        "image/heif", "image/heif-sequence" -> "heif"
        "image/bmp" -> "bmp"
        else -> name.substringAfterLast('.', "").lowercase().takeIf { it in ChatFileScanner.IMAGE_EXT } ?: "jpg"
    }

/** Whether the image is HEIF/HEIC, by type or by name. */
internal fun isHeif(mime: String, name: String): Boolean =
    imageExt(mime, name).let { it == "heic" || it == "heif" }

/**
 * Copies the original bytes of [uri] into mediaDir with a 400 px JPEG thumbnail beside it; null
 * when it cannot be read, so the caller compresses instead.
 */
internal fun MediaFiles.copyOriginalImage(uri: Uri, mime: String, name: String, width: Int, height: Int): PreparedImage? {
    val resolver = context.contentResolver
    val image = File(mediaDir, "${UUID.randomUUID()}.${imageExt(mime, name)}")
    return try {
        (resolver.openInputStream(uri) ?: return null).use { input -> image.outputStream().use { input.copyTo(it) } }
        var sample = 1
        while (maxOf(width, height) / (sample * 2) >= 400) sample *= 2
        val decoded = BitmapFactory.decodeFile(image.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("decode failed")
        val rotation = rotationOf(uri)
        val thumb = MediaFiles.rotate(VideoCache.scaleDown(decoded, 400), rotation)
        VideoCache.writeJpeg(thumb, File(image.path + ".thumb.jpg"))
        thumb.recycle()
        if (!decoded.isRecycled) decoded.recycle()
        val swap = rotation == 90f || rotation == 270f
        PreparedImage(image.path, if (swap) height else width, if (swap) width else height, image.length(), false)
    } catch (e: Exception) {
        ImLog.w("MediaFiles", "copy original image failed", e)
        image.delete()
        File(image.path + ".thumb.jpg").delete()
        null
    }
}
