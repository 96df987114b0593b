/*
 * Builds a text stamp and burns it into photos. lines() assembles the time, place and memo
 * strings. draw() paints them in a translucent rounded box at the bottom-right of any canvas.
 * apply() decodes an image file, turns it upright from its EXIF orientation, stamps it and writes
 * it back as JPEG over the same path. place() supplies the location text, trying Amap first and
 * then the device location, and only when a location permission is granted. chatFiles() and
 * downloads() separately turn chat attachments and saved downloads into FilePickItem rows.
 */
package im.app.ui.media

import androidx.core.content.ContextCompat
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import android.text.TextPaint
import android.text.TextUtils

import im.app.AccountSession
import im.app.ImApplication
import im.app.media.MediaFiles
import im.app.ui.container.DeviceLocation
import im.app.ui.location.Amap
import im.core.model.ImLog
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.presentation.FilePickItem
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson
import im.core.presentation.PhotoWatermark

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.HashSet

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

object PhotoStamp {
    fun lines(context: Context, place: String?, memo: String): List<String> {
        val now = System.currentTimeMillis()
        // The stamp time adds the http client's clockOffsetMs to the device clock, so it does not
        // show the raw device time.
        val offset = (context.applicationContext as ImApplication).graph.http.clockOffsetMs
        val time = PhotoWatermark.TIME.format(Instant.ofEpochMilli(now + offset).atZone(ZoneId.systemDefault()))
        // The order is always time, then place, then memo. The time is never null, so the list is
        // never empty. A blank place and a memo that is empty after trimming are dropped.
        return listOfNotNull(time, place?.takeIf { it.isNotBlank() }, memo.trim().takeIf { it.isNotEmpty() })
    }

    fun draw(canvas: Canvas, w: Int, h: Int, lines: List<String>) {
        if (lines.isEmpty() || w <= 0 || h <= 0) return
        // Every size scales from the shorter edge. For a 1000x800 image: textSize 25.6, margin 24,
        // pad 20, padV 13, lineGap 9, corner about 10.2.
        val shortEdge = min(w, h).toFloat().coerceAtLeast(1f)
        val textSize = shortEdge * 0.032f
        val margin = (shortEdge * 0.03f).roundToInt()
        val pad = (textSize * 0.8f).roundToInt()
        val padV = (textSize * 0.5f).roundToInt()
        val lineGap = (textSize * 0.35f).roundToInt()
        val corner = textSize * 0.4f
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).also {
            it.color = Color.WHITE
            it.textSize = textSize
            it.setShadowLayer(textSize * 0.08f, 0f, 0f, 0x66000000)
        }
        // The room left for text inside the margins and the horizontal padding. For the 1000x800
        // example this is 1000-48-40 = 912.
        val avail = (w - margin * 2 - pad * 2).toFloat()
        // The seed is the first line's width. The early return guarantees that line exists.
        var longest = lines.fold(paint.measureText(lines.first())) { acc, line -> max(acc, paint.measureText(line)) }
        // Shrink the text to fit the width, but never below 70% of the base size.
        if (longest > avail) {
            // A 1200px longest line in 912 scales by 0.76. A 2000px line would need 0.456, so it
            // is held at 0.7 and left for ellipsizing.
            paint.textSize = textSize * (avail / longest).coerceAtLeast(0.7f)
        }
        // Lines still wider than the available width at the reduced size are cut with an ellipsis
        // at the end.
        val clipped = lines.map { TextUtils.ellipsize(it, paint, avail, TextUtils.TruncateAt.END).toString() }
        val metrics = paint.fontMetrics
        val lineHeight = metrics.descent - metrics.ascent
        // The box is sized from the clipped lines, so it fits the text that is actually drawn.
        val textWidth = clipped.fold(paint.measureText(clipped.first())) { acc, line -> max(acc, paint.measureText(line)) }
        val boxWidth = textWidth + pad * 2
        // Height is n lines plus n-1 gaps plus top and bottom padding.
        val boxHeight = clipped.size * lineHeight + (clipped.size - 1) * lineGap + padV * 2
        val right = (w - margin).toFloat()
        val bottom = (h - margin).toFloat()
        val rect = RectF(right - boxWidth, bottom - boxHeight, right, bottom)
        canvas.drawRoundRect(rect, corner, corner, Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = 0x66000000 })
        // Ascent is negative, so subtracting it puts the first baseline one ascent below the top
        // padding.
        var y = rect.top + padV - metrics.ascent
        for (line in clipped) {
            canvas.drawText(line, rect.left + pad, y, paint)
            y += lineHeight + lineGap
        }
    }

    /**
     * Returns the rename result on success. A null decode gives false, and any throw is logged and
     * also gives false.
     */
    suspend fun apply(file: File, lines: List<String>): Boolean = withContext(Dispatchers.IO) {
        try {
            val options = BitmapFactory.Options().apply { inMutable = true }
            val bitmap = BitmapFactory.decodeFile(file.path, options) ?: return@withContext false
            // An unreadable EXIF block is treated as normal orientation, so no transform is
            // applied.
            val orientation = runCatching {
                ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            // Turns the EXIF orientation into a transform that makes the pixels upright.
            val matrix = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> Matrix().apply { postRotate(90f) }
                ExifInterface.ORIENTATION_ROTATE_180 -> Matrix().apply { postRotate(180f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> Matrix().apply { postRotate(270f) }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Matrix().apply { postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> Matrix().apply { postScale(1f, -1f) }
                ExifInterface.ORIENTATION_TRANSPOSE -> Matrix().apply { postRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> Matrix().apply { postRotate(-90f); postScale(-1f, 1f) }
                else -> null
            }
            val upright = if (matrix != null) {
                // The source is recycled only when a new bitmap was returned, never when the same
                // object comes back.
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also {
                    if (it !== bitmap) bitmap.recycle()
                }
            } else {
                bitmap
            }
            // A transformed bitmap may be immutable, so it is copied to a mutable ARGB_8888 bitmap
            // before the canvas draws on it.
            val output = if (upright.isMutable) upright else upright.copy(Bitmap.Config.ARGB_8888, true).also { upright.recycle() }
            draw(Canvas(output), output.width, output.height, lines)
            // Written next to the original first, then moved over it.
            val tmp = File(file.path + ".wm")
            tmp.outputStream().use { output.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            output.recycle()
            // The original file is touched only at this step, after the full JPEG has been written
            // to the side file.
            tmp.renameTo(file)
        } catch (e: Throwable) {
            ImLog.sink.log('W', "PhotoStamp", "stamp failed", e)
            false
        }
    }

    /**
     * Amap is tried first and gives the full address fields. If it yields nothing, the device
     * location is used.
     */
    suspend fun place(context: Context): String? {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (granted && Amap.agreed(context)) {
            Amap.init(context)
            Amap.locateOnce(context, true)?.let {
                return PhotoWatermark.placeText(it.province, it.city, it.district, it.street, it.streetNum, it.address, it.latitude, it.longitude)
            }
        }
        // Reached with permission when Amap is not agreed or found no fix. Without any location
        // permission, no place is returned.
        if (!granted) return null
        return DeviceLocation.current(context, 10_000L)?.let {
            // The fallback carries only coordinates, so every address field is null.
            PhotoWatermark.placeText(null, null, null, null, null, null, it.latitude, it.longitude)
        }
    }

    suspend fun chatFiles(session: AccountSession): List<FilePickItem> {
        // Only the 2000 most recent file messages are listed.
        val rows = session.db.messages.recentFiles(2000)
        val conversations = session.db.conversations.all().associateBy { it.cid }
        val groups = session.db.groups.observeAll().first()
        val users = session.users.value
        val friends = session.friendMap.value
        return withContext(Dispatchers.Default) {
            // Each name falls back in order: the conversation name, then the group, then the
            // friend map, then the raw cid.
            fun titleOf(cid: Long): String {
                val conv = conversations[cid]
                val peer = conv?.peerId ?: 0L
                return groups.firstOrNull { it.cid == cid }?.name?.ifBlank { null }
                    ?: friends[peer]?.remark?.ifBlank { null } ?: users[peer]?.name?.ifBlank { null } ?: cid.toString()
            }
            val seen = HashSet<String>()
            val titles = HashMap<Long, String>()
            val sent = rows.filter {
                it.type == "file" && it.status == MessageStatus.NORMAL && it.sendStatus == SendStatus.SENT
            }
            // Ties on ts fall to the higher localId first, so for two messages sharing a url the
            // newer one is kept.
            val sorted = sent.sortedWith(compareByDescending<Message> { it.ts }.thenByDescending { it.localId })
            val items = ArrayList<FilePickItem>()
            for (message in sorted) {
                // Malformed content yields null instead of throwing, so one bad message cannot end
                // the scan; videos are not offered.
                val content = runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull()
                if (content == null || content.video != null) continue
                // Each file url is listed once.
                if (content.url.isBlank() || !seen.add(content.url)) continue
                val title = titles.getOrPut(message.cid) { titleOf(message.cid) }
                items.add(FilePickItem("m${message.localId}", content.name.ifBlank { "文件" }, content.size, content.mime, message.ts, title, message,
                    sender = users[message.senderId]?.name.orEmpty()))
            }
            items
        }
    }

    suspend fun downloads(session: AccountSession, files: MediaFiles): List<FilePickItem> {
        val downloads = session.downloads
        // Loads the download records only when they have not been loaded yet.
        if (downloads.items.value == null) downloads.load()
        // If listing takes longer than 5 seconds, an empty list is returned instead of waiting.
        val rows = withTimeoutOrNull(5_000) { downloads.items.filterNotNull().first() } ?: return emptyList()
        val seen = HashSet<String>()
        // Records whose saved file is gone are dropped first. Sorting newest first then makes the
        // dedup below keep the latest record per location.
        return rows.filter { files.savedExists(it.loc) }
            .sortedByDescending { it.at }
            // Keeps one entry per location and skips records without one.
            .filter { it.loc.isNotBlank() && seen.add(it.loc) }
            .map { FilePickItem("d${it.id}", it.name.ifBlank { "文件" }, it.size, it.mime, it.at, path = it.loc) }
    }
}
