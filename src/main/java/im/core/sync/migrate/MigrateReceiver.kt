/*
 * On the new device, takes a migration stream from a MigrateChannel: answers the manifest with
 * "ready" once there is room for it, collects each conversation's frames into a batch that
 * MigrateImporter commits when "conv_end" arrives (answered with "ack"), writes each announced
 * file from its chunks and checks its sha256, and answers "done" with the counts it stored.
 */
package im.core.sync.migrate

import im.core.model.Message
import im.core.model.User
import im.data.room.RoomImDatabase
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 新机侧：收包、逐会话落库、收文件。 */
class MigrateReceiver(
    val db: RoomImDatabase,
    private val storage: Storage,
    /** The folder received files are written under. */
    private val dir: () -> File,
    private val importer: MigrateImporter,
) {
    /** Free space where received files go. */
    interface Storage {
        fun freeBytes(): Long
    }

    /** A received file, for the message [seq] of [cid]. */
    class Incoming(val cid: Long, val seq: Long, val file: File)

    @Throws(MigrateException::class)
    suspend fun run(channel: MigrateChannel, onProgress: (MigrateProgress) -> Unit): MigrateDone {
        val manifest = channel.expect("manifest")
        val bytes = manifest.long("bytes")
        val free = storage.freeBytes()
        if (free < bytes) {
            channel.bye("space", bytes - free)
            throw MigrateException(MigrateFailure.SPACE, (bytes - free).toString())
        }
        channel.send(buildJsonObject { put("t", "ready") })
        var progress = MigrateProgress(0, manifest.long("convs").toInt(), 0, manifest.long("msgs"), 0, bytes)
        onProgress(progress)

        var convs = 0
        var msgs = 0L
        var files = 0
        var head: MigrateRows.ConvHead? = null
        val users = ArrayList<User>()
        val rows = ArrayList<Message>()
        val gaps = ArrayList<GapSpan>()
        while (true) {
            val frame = channel.receive() as? MigratePlain.Json
                ?: throw MigrateException(MigrateFailure.BROKEN, "data outside a file")
            val o = frame.obj
            when (frame.t) {
                "conv" -> {
                    head = (o["conv"] as? JsonObject)?.let { MigrateRows.convOf(it) }
                        ?: throw MigrateException(MigrateFailure.BROKEN, "bad conversation")
                    users.clear(); rows.clear(); gaps.clear()
                }
                "users" -> items(o).mapNotNullTo(users) { MigrateRows.userOf(it) }
                "msgs" -> {
                    val cid = head?.cid ?: throw MigrateException(MigrateFailure.BROKEN, "messages outside a conversation")
                    items(o).mapNotNullTo(rows) { MigrateRows.messageOf(it, cid) }
                }
                "gaps" -> items(o).mapNotNullTo(gaps) { MigrateRows.gapOf(it) }
                "conv_end" -> {
                    val h = head ?: throw MigrateException(MigrateFailure.BROKEN, "conv_end outside a conversation")
                    val count = rows.size
                    msgs += importer.commit(
                        MigrateImporter.ConvBatch(h, ArrayList(users), ArrayList(rows), ArrayList(gaps), o.long("lo"), o.long("hi")),
                    )
                    channel.send(buildJsonObject { put("t", "ack"); put("cid", h.cid) })
                    head = null
                    convs++
                    progress = progress.copy(convDone = progress.convDone + 1, msgsDone = progress.msgsDone + count)
                    onProgress(progress)
                }
                "file" -> {
                    val got = receiveFile(channel, o) { n ->
                        progress = progress.copy(bytesDone = progress.bytesDone + n)
                        onProgress(progress)
                    }
                    if (got != null) {
                        attach(got)
                        files++
                    }
                }
                "done" -> {
                    channel.send(buildJsonObject { put("t", "done_ok"); put("files", files); put("msgs", msgs) })
                    return MigrateDone(convs, files, msgs)
                }
                "bye" -> throw MigrateException(MigrateFailure.PEER_CANCEL, "peer left: ${o.str("reason")}")
                else -> Unit
            }
        }
    }

    /**
     * Writes the file announced by [head] from the chunks that follow it; null when its bytes do
     * not match the announced sha256 (the partial file is removed).
     */
    private suspend fun receiveFile(channel: MigrateChannel, head: JsonObject, onBytes: (Long) -> Unit): Incoming? {
        val idx = head.long("idx").toInt()
        val cid = head.long("cid")
        val seq = head.long("msg_seq")
        val size = head.long("size")
        val name = File(head.str("name").ifEmpty { "file" }).name
        val target = File(File(dir(), "migrate/$cid"), "${seq}_$name")
        withContext(Dispatchers.IO) { target.parentFile?.mkdirs() }
        val md = MessageDigest.getInstance("SHA-256")
        var left = size
        withContext(Dispatchers.IO) { FileOutputStream(target) }.use { out ->
            while (left > 0) {
                val chunk = channel.receive() as? MigratePlain.Chunk
                    ?: throw MigrateException(MigrateFailure.BROKEN, "file $idx cut short")
                if (chunk.idx != idx) throw MigrateException(MigrateFailure.BROKEN, "chunk of file ${chunk.idx} inside file $idx")
                withContext(Dispatchers.IO) { out.write(chunk.data) }
                md.update(chunk.data)
                left -= chunk.data.size
                onBytes(chunk.data.size.toLong())
            }
        }
        val sha = md.digest().joinToString("") { "%02x".format(it) }
        if (sha != head.str("sha256")) {
            target.delete()
            return null
        }
        return Incoming(cid, seq, target)
    }

    /** The received file becomes the message's local copy, unless it still has a usable one. */
    private suspend fun attach(event: Incoming) {
        val current = db.messages.bySeq(event.cid, event.seq) ?: return
        if (current.localPath.isEmpty() || !File(current.localPath).isFile) {
            db.messages.update(current.copy(localPath = event.file.path))
        }
    }

    private fun items(o: JsonObject): List<JsonObject> =
        (o["items"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
}
