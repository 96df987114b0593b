/*
 * Provides shared glue for the messaging app: Media3 factories, ProfileInstaller result logging, a
 * push-token callback, enum lookups, notification builders, and JSON and ALPN helpers. The centre
 * of the file is local database setup. openOrRebuild first clears temporary files left by an
 * earlier interrupted run. It then recovers a database flagged corrupt, optionally restoring a
 * verified backup. Next it tries to convert a plaintext file into an encrypted copy. Last, it
 * calls open with the plaintext-or-cipher decision it reached. binarySearch looks up a dotted name
 * in a sorted, newline-separated byte table, comparing bytes as unsigned values.
 */
package com.huawei.hmf.tasks.a

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.media3.common.ColorInfo
import androidx.media3.common.DebugViewProvider
import androidx.media3.common.Effect
import androidx.media3.common.Format
import androidx.media3.common.VideoGraph
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.transformer.FrameworkMuxer
import androidx.media3.transformer.TransformerMultipleInputVideoGraph
import androidx.media3.transformer.TransformerVideoGraph
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavViewModelStoreProvider
import androidx.profileinstaller.ProfileInstaller
import androidx.room.Room
import androidx.room.RoomDatabase
import com.amap.api.location.AMapLocation
import com.google.common.collect.ImmutableList
import com.jk.im.R
import com.vivo.push.listener.IPushQueryActionListener
import im.app.ImApplication
import im.app.MainActivity
import im.app.locshare.LocationShareService
import im.app.push.VendorPush
import im.core.model.AppMenuItem
import im.core.model.ConvType
import im.core.model.ImLog
import im.core.model.MessageStatus
import im.core.model.OrgAdminRole
import im.core.presentation.LocationSharePacer
import im.core.sync.countUnsent
import im.core.sync.markerOf
import im.data.room.CipherGuardFactory
import im.data.room.ImRoomDatabase
import im.data.room.LocalDbCipher
import im.data.room.LocalDbFiles
import im.data.room.LocalDbKey
import im.data.room.RoomImDatabase
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import net.zetetic.database.DatabaseErrorHandler
import net.zetetic.database.sqlcipher.SQLiteDatabase
import okhttp3.Protocol
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.EOFException
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

/**
 * Implements several unrelated callback and factory interfaces in one class; classId is the only
 * state, and the ProfileInstaller callbacks read it to decide whether to log at all.
 */
class j(val classId: Int) : SubtitleParser.Factory, TransformerVideoGraph.Factory,
    ProfileInstaller.DiagnosticsCallback, CoroutineContext.Key<CoroutineContext.Element>,
    IPushQueryActionListener {

    /**
     * Ignores the Deferred argument and always sets classId to 14.
     */
    constructor(coroutine: Deferred<*>) : this(14)

    override fun create(
        context: Context,
        outputColorInfo: ColorInfo,
        debugViewProvider: DebugViewProvider,
        listener: VideoGraph.Listener,
        listenerExecutor: Executor,
        compositionEffects: List<Effect>,
        initialTimestampOffsetUs: Long,
    ): TransformerVideoGraph {
        // Builds a fresh multiple-input graph factory on every call and passes every argument
        // through unchanged, so this class adds no behaviour of its own to the graph.
        return TransformerMultipleInputVideoGraph.Factory().create(
            context,
            outputColorInfo,
            debugViewProvider,
            listener,
            listenerExecutor,
            compositionEffects,
            initialTimestampOffsetUs,
        )
    }

    /**
     * Claims no subtitle format, so a caller that checks supportsFormat before create never
     * reaches the throwing create below.
     */
    override fun supportsFormat(format: Format): Boolean {
        return false
    }

    override fun getCueReplacementBehavior(format: Format): Int {
        return Format.CUE_REPLACEMENT_BEHAVIOR_MERGE
    }

    /**
     * Always throws, so any caller that skips supportsFormat fails here.
     */
    override fun create(format: Format): SubtitleParser {
        throw IllegalStateException("This SubtitleParser.Factory doesn't support any formats.")
    }

    /**
     * Track type 2 returns the muxer's video sample MIME list and 1 returns its audio list; any
     * other track type gets an empty immutable list, not null.
     */
    fun getSupportedSampleMimeTypes(trackType: Int): ImmutableList<String> {
        if (trackType == 2) {
            return FrameworkMuxer.SUPPORTED_VIDEO_SAMPLE_MIME_TYPES
        }
        if (trackType == 1) {
            return FrameworkMuxer.SUPPORTED_AUDIO_SAMPLE_MIME_TYPES
        }
        return ImmutableList.of()
    }

    /**
     * When classId is 6 diagnostics are dropped; for any other classId every diagnostic is logged
     * with the same fixed text, whatever code and data hold.
     */
    override fun onDiagnosticReceived(code: Int, data: Any?) {
        when (classId) {
            6 -> {}
            else -> Log.d(
                "ProfileInstaller",
                "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
            )
        }
    }

    override fun onResultReceived(code: Int, data: Any?) {
        when (classId) {
            6 -> {}
            else -> {
                // Turns a known result code into its constant name; a code outside this list
                // becomes an empty message but is still logged.
                val message = when (code) {
                    ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
                    ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
                    ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
                    ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
                    ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
                    ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
                    ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // The three failure codes are logged at error level with data treated as the
                // Throwable; every other code, successes included, goes to debug level.
                if (code != ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND &&
                    code != ProfileInstaller.RESULT_IO_EXCEPTION &&
                    code != ProfileInstaller.RESULT_PARSE_EXCEPTION
                ) {
                    Log.d("ProfileInstaller", message)
                } else {
                    Log.e("ProfileInstaller", message, data as Throwable?)
                }
            }
        }
    }

    override fun onSuccess(result: String?) {
        // A null or whitespace-only registration id is dropped without a log; only a non-blank id
        // is forwarded to VendorPush.onToken.
        val regId = result?.takeIf { !it.isBlank() } ?: return
        VendorPush.onToken("vivo", regId)
    }

    override fun onFail(errorCode: Int?) {
        // A failure is only logged at warning level; nothing is retried here, and a null errorCode
        // prints as "null".
        ImLog.sink.log('W', "VendorPush", "vivo getRegId failed: $errorCode", null)
    }

    companion object {

        @JvmStatic
        fun of(wire: String): OrgAdminRole {
            // Linear scan with an exact, case-sensitive match on wire; an unknown or empty string
            // falls back to NONE instead of throwing.
            return OrgAdminRole.entries
                .firstOrNull { it.wire == wire }
                ?: OrgAdminRole.NONE
        }

        @JvmStatic
        fun of(value: Int): ConvType {
            // An unknown numeric value falls back to SINGLE, so bad input is read as a one-to-one
            // conversation.
            return ConvType.entries.firstOrNull { it.value == value }
                ?: ConvType.SINGLE
        }

        @JvmStatic
        fun messageStatusOf(value: Int): MessageStatus {
            // An unknown status value falls back to NORMAL.
            return MessageStatus.entries.firstOrNull { it.value == value }
                ?: MessageStatus.NORMAL
        }

        /** The tap target for the ongoing-transfer notification; opens the transfer list. */
        @JvmStatic
        fun open(context: Context): PendingIntent {
            // SINGLE_TOP makes an already-visible MainActivity receive the extra as a new intent
            // instead of being stacked again; NEW_TASK lets the intent start from a non-activity
            // context.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("im.drive.open_transfers", true)
            }
            // The request code is fixed, so every call yields the same PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras; FLAG_IMMUTABLE stops the receiver from
            // altering the intent.
            return PendingIntent.getActivity(
                context,
                332,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        @JvmStatic
        fun open(
            application: ImApplication,
            serverHash: String,
            userId: Long,
            cipher: LocalDbKey.Cipher,
            onGuard: (Throwable) -> Unit,
            plaintext: Boolean,
        ): RoomImDatabase {
            // The plaintext flag decides which passphrase CipherGuardFactory receives;
            // openOrRebuild passes true only when a plaintext file could not be encrypted.
            val passphrase = if (plaintext) ByteArray(0) else cipher.literal
            val factory = CipherGuardFactory(passphrase, onGuard)
            // The file name comes from fileName, so open and openOrRebuild always address the same
            // file for a given user and server; every known migration is registered, and
            // write-ahead logging is requested.
            val database = Room.databaseBuilder(
                application.applicationContext,
                ImRoomDatabase::class.java,
                fileName(userId, serverHash),
            )
                .openHelperFactory(factory)
                .addMigrations(*ImRoomDatabase.ALL_MIGRATIONS)
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .build()
            // Wraps the Room database together with Dispatchers.Default.
            return RoomImDatabase(database, Dispatchers.Default)
        }

        /**
         * Opens the local database, first moving a copy flagged corrupt aside (restoring the
         * backup when it checks out) and encrypting a plaintext file in place when possible.
         */
        @JvmStatic
        fun openOrRebuild(
            application: ImApplication,
            serverHash: String,
            userId: Long,
            cipher: LocalDbKey.Cipher,
            onGuard: (Throwable) -> Unit = {},
        ): RoomImDatabase.Companion.Opened {
            // Time is read once, so every file renamed aside in this call shares one stamp.
            val now = System.currentTimeMillis()
            val databasePath = application.getDatabasePath(fileName(userId, serverHash))
            // Clears temporary files an interrupted earlier run may have left, using the same
            // suffixes created below, so the copy, rename and encrypt steps always start from an
            // empty target.
            for (suffix in listOf(".enc.tmp", ".bak.tmp", ".restore.tmp")) {
                LocalDbCipher.deleteWithSidecars(File(databasePath.path + suffix))
            }
            // A database file and its marker existing together means the file was flagged corrupt;
            // only that pair triggers recovery.
            val marker = markerOf(databasePath)
            val rebuilt: RoomImDatabase.Companion.Rebuilt?
            if (databasePath.exists() && marker.exists()) {
                ImLog.sink.log('W', "LocalDb", "local db flagged corrupt, recovering: ${databasePath.name}", null)
                // Unsent messages are counted before the file is moved aside, so Rebuilt can
                // report how many were left behind in the corrupt copy.
                val unsent = countUnsent(databasePath, cipher)
                val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(now))
                // Old copies are listed before this run's rename, so the copy about to be made is
                // not in the list; after the deletes below only the newest corrupt copy remains.
                val oldCopies = databasePath.parentFile?.listFiles()?.filter {
                    it.name.startsWith(databasePath.name + ".corrupt-") ||
                        it.name.startsWith(databasePath.name + ".broken-")
                } ?: emptyList()

                // When the stamped name is taken, the loop tries stamp-1, stamp-2 and so on;
                // attempt starts at 1, so the second candidate ends in -1.
                var aside = File(databasePath.path + ".corrupt-" + stamp)
                var attempt = 1
                while (aside.exists()) {
                    aside = File(databasePath.path + ".corrupt-" + stamp + "-" + attempt)
                    attempt++
                }
                // The main file and its -wal, -shm and -journal sidecars are moved under the same
                // aside name so they stay together; a file that cannot be moved is deleted, so the
                // original path is always free for a fresh or restored database.
                for (suffix in listOf("", "-wal", "-shm", "-journal")) {
                    val file = File(databasePath.path + suffix)
                    if (file.exists()) {
                        if (!file.renameTo(File(aside.path + suffix))) {
                            ImLog.sink.log('W', "LocalDb", "cannot move ${file.name} aside, deleting it", null)
                            file.delete()
                        }
                    }
                }
                // The marker is removed once the files are moved, so the next open does not treat
                // the new file as corrupt.
                markerOf(databasePath).delete()
                // Failing to delete an old copy is only logged and never stops recovery.
                for (old in oldCopies) {
                    if (!old.delete()) {
                        ImLog.sink.log('W', "LocalDb", "cannot delete old corrupt copy ${old.name}", null)
                    }
                }

                val backup = LocalDbCipher.backupOf(databasePath)
                // The labelled run lets a successful restore return early; every other path falls
                // through to a result with a null backup time.
                val recovered = run restore@{
                    // The backup is used only if it is a regular file that passes quickCheck with
                    // the current cipher; a backup made under another key is skipped.
                    if (backup.isFile && LocalDbCipher.quickCheck(backup, cipher)) {
                        // The backup is copied to a temporary name first and then renamed, so the
                        // live path never holds a half-written copy.
                        val restoring = File(databasePath.path + ".restore.tmp")
                        try {
                            backup.copyTo(restoring, overwrite = true)
                            if (restoring.renameTo(databasePath)) {
                                ImLog.sink.log('I', "LocalDb", "restored ${databasePath.name} from backup", null)
                                return@restore LocalDbFiles.Recovered(unsent, backup.lastModified())
                            }
                        } catch (e: Exception) {
                            ImLog.sink.log('W', "LocalDb", "restore from backup failed: ${databasePath.name}", e)
                        }
                        // After a failed copy or rename, the temporary file and anything now at
                        // the live path are deleted with their sidecars, so Room starts from an
                        // empty database.
                        LocalDbCipher.deleteWithSidecars(restoring)
                        LocalDbCipher.deleteWithSidecars(databasePath)
                    } else if (backup.exists()) {
                        ImLog.sink.log('W', "LocalDb", "backup of ${databasePath.name} is unusable, starting empty", null)
                    }
                    LocalDbFiles.Recovered(unsent, null)
                }
                // backupAt is null when recovery started empty, and otherwise holds the backup
                // file's modification time.
                rebuilt = RoomImDatabase.Companion.Rebuilt(recovered.unsent, recovered.backupAt)
            } else {
                // A marker with no database file is stale, so it is deleted, and no rebuild is
                // reported.
                if (!databasePath.exists() && marker.exists()) {
                    marker.delete()
                }
                rebuilt = null
            }

            // Only a file that isPlaintext reports as plaintext is converted; otherwise
            // keepPlaintext is false and the file opens with the cipher.
            val keepPlaintext = if (LocalDbCipher.isPlaintext(databasePath)) {
                val encrypted = run encrypt@{
                    if (!LocalDbCipher.isPlaintext(databasePath)) return@encrypt false
                    LocalDbCipher.ensureLoaded()
                    val encryptedCopy = File(databasePath.path + ".enc.tmp")
                    LocalDbCipher.deleteWithSidecars(encryptedCopy)
                    try {
                        // A TRUNCATE checkpoint folds the WAL into the main file and empties it;
                        // the -wal file is deleted before the rename further down, so any content
                        // still in it would be lost.
                        SQLiteDatabase.openDatabase(
                            databasePath.path, ByteArray(0), null, 0,
                            DatabaseErrorHandler { _, _ -> }, null,
                        ).use { plain ->
                            plain.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", arrayOf<String>()).use { it.moveToFirst() }
                        }
                        val wal = File(databasePath.path + "-wal")
                        // If the WAL is still non-empty after the checkpoint, conversion is
                        // abandoned and the file stays plaintext.
                        if (wal.exists() && wal.length() > 0L) {
                            ImLog.sink.log(
                                'W', "LocalDbCipher",
                                "plaintext wal not empty after checkpoint, keep plaintext: ${databasePath.name}", null,
                            )
                            return@encrypt false
                        }

                        // Export the plaintext file into an encrypted copy via an attached database.
                        val (userVersion, tableCount) = SQLiteDatabase.openOrCreateDatabase(
                            encryptedCopy.path, cipher.literal, null,
                            DatabaseErrorHandler { _, _ -> }, null,
                        ).use { db ->
                            db.rawExecSQL("ATTACH DATABASE ? AS plain KEY ''", databasePath.path)
                            // user_version and the schema row count of the plaintext file are
                            // recorded so the encrypted copy can be compared against them after
                            // export.
                            val version = db.rawQuery("PRAGMA plain.user_version", arrayOf<String>()).use {
                                it.moveToFirst()
                                it.getLong(0)
                            }
                            val tables = db.rawQuery("SELECT COUNT(*) FROM plain.sqlite_master", arrayOf<String>()).use {
                                it.moveToFirst()
                                it.getLong(0)
                            }
                            // sqlcipher_export copies the schema and rows of the attached
                            // plaintext database into the encrypted main database.
                            db.rawQuery("SELECT sqlcipher_export('main', 'plain')", arrayOf<String>()).use { it.moveToFirst() }
                            // user_version is set by hand, because Room compares it with its
                            // schema version to choose migrations; a mismatch would send the copy
                            // through the wrong migration path.
                            db.rawExecSQL("PRAGMA main.user_version = $version")
                            db.rawExecSQL("DETACH DATABASE plain")
                            version to tables
                        }

                        // The copy is reopened with the cipher and accepted only if its first
                        // string result is "ok" and both its user_version and its sqlite_master
                        // row count equal the recorded values.
                        val verified = LocalDbCipher.openRaw(encryptedCopy, cipher, true).use { raw ->
                            raw.firstString() == "ok" &&
                                raw.firstLong("PRAGMA user_version") == userVersion &&
                                raw.firstLong("SELECT COUNT(*) FROM sqlite_master") == tableCount
                        }
                        // The copy must also no longer read as plaintext before it may replace the
                        // original.
                        if (verified && !LocalDbCipher.isPlaintext(encryptedCopy)) {
                            // The plaintext file's sidecars are deleted before the rename so they
                            // cannot be paired with the encrypted file that takes its place.
                            for (suffix in listOf("-wal", "-shm", "-journal")) {
                                File(databasePath.path + suffix).delete()
                            }
                            File(encryptedCopy.path + "-journal").delete()
                            // If the rename fails, the original plaintext file is still in place,
                            // so the copy is discarded and the database opens as plaintext.
                            if (!encryptedCopy.renameTo(databasePath)) {
                                ImLog.sink.log(
                                    'W', "LocalDbCipher",
                                    "cannot rename encrypted copy, keep plaintext: ${databasePath.name}", null,
                                )
                                LocalDbCipher.deleteWithSidecars(encryptedCopy)
                                return@encrypt false
                            }
                            ImLog.sink.log(
                                'I', "LocalDbCipher",
                                "plaintext db encrypted: ${databasePath.name} (user_version $userVersion)", null,
                            )
                            return@encrypt true
                        }
                        ImLog.sink.log(
                            'W', "LocalDbCipher",
                            "encrypted copy does not verify, keep plaintext: ${databasePath.name}", null,
                        )
                        // A copy that fails verification is discarded, and the plaintext original
                        // is kept untouched.
                        LocalDbCipher.deleteWithSidecars(encryptedCopy)
                        false
                    } catch (e: Exception) {
                        ImLog.sink.log(
                            'W', "LocalDbCipher",
                            "encrypt plaintext db failed, keep plaintext: ${databasePath.name}", e,
                        )
                        // Any exception during conversion also leaves the original in place and
                        // removes the partial copy.
                        LocalDbCipher.deleteWithSidecars(encryptedCopy)
                        false
                    }
                }
                // keepPlaintext is the inverse of a successful encryption; it is true only when a
                // plaintext file was found and could not be converted.
                !encrypted
            } else {
                false
            }

            // Opens through the same builder as open, so the passphrase choice rests only on
            // keepPlaintext.
            val database = open(application, serverHash, userId, cipher, onGuard, keepPlaintext)
            // Returns the database, the recovery report (null when nothing was rebuilt) and
            // whether the file is still plaintext.
            return RoomImDatabase.Companion.Opened(database, rebuilt, keepPlaintext)
        }

        /** Finds the public-suffix line matching [labels] from [labelIndex] on, comparing unsigned bytes. */
        @JvmStatic
        fun binarySearch(bytes: ByteArray, labels: Array<ByteArray>, labelIndex: Int): String? {
            // low and high are byte offsets into bytes, not line numbers; each round finds the
            // whole line around the midpoint and then drops the half the key cannot be in.
            var low = 0
            var high = bytes.size
            while (low < high) {
                // Back up to the '\n' before the middle byte; don't go past the start of the array.
                var lineBreak = (low + high) / 2
                // Walking back to the previous '\n' (or to -1 at the first line) makes start the
                // first byte of the line that holds the midpoint.
                while (lineBreak > -1 && bytes[lineBreak] != '\n'.code.toByte()) {
                    lineBreak--
                }
                val start = lineBreak + 1

                // Now look for the ending '\n'.
                var length = 1
                // The line ends at the next '\n'; suffixLength counts the line's bytes without
                // either newline.
                while (bytes[start + length] != '\n'.code.toByte()) {
                    length++
                }
                val end = start + length
                val suffixLength = end - start

                // Compare the labels, joined by dots, with the line.
                var currentLabel = labelIndex
                // labelByte indexes the current label and suffixByte indexes the line; expectDot
                // inserts a '.' between labels, so labels ["co", "uk"] are compared as "co.uk".
                var labelByte = 0
                var suffixByte = 0
                var expectDot = false
                var compareResult = 0
                while (true) {
                    val labelValue: Int
                    if (expectDot) {
                        labelValue = '.'.code
                        expectDot = false
                    } else {
                        labelValue = labels[currentLabel][labelByte].toInt() and 0xff
                    }
                    // Both sides are masked to 0..255, so bytes at or above 0x80 sort after ASCII,
                    // matching a byte-sorted table.
                    compareResult = labelValue - (bytes[start + suffixByte].toInt() and 0xff)
                    if (compareResult != 0) break

                    suffixByte++
                    labelByte++
                    if (suffixByte == suffixLength) break
                    if (labels[currentLabel].size == labelByte) {
                        // Running out of the last label also ends the comparison; for key "co"
                        // against line "com" this leaves 0 label bytes against 1 line byte.
                        if (currentLabel == labels.size - 1) break
                        currentLabel++
                        expectDot = true
                        // labelByte is set to -1 because the next round compares the dot without
                        // reading a label byte and then increments labelByte back to 0.
                        labelByte = -1
                    }
                }

                // A negative result means the key sorts before this line, so the search moves left
                // of start; a positive result moves it past end.
                if (compareResult < 0) {
                    high = start - 1
                } else if (compareResult > 0) {
                    low = end + 1
                } else {
                    // When one side is a prefix of the other, the bytes left decide the order: key
                    // "co.uk" against line "co" has 2 label bytes left against 0, so the search
                    // moves right; key "co" against "com" moves left.
                    val suffixBytesLeft = suffixLength - suffixByte
                    var labelBytesLeft = labels[currentLabel].size - labelByte
                    for (i in currentLabel + 1 until labels.size) {
                        labelBytesLeft += labels[i].size
                    }
                    if (labelBytesLeft < suffixBytesLeft) {
                        high = start - 1
                    } else if (labelBytesLeft > suffixBytesLeft) {
                        low = end + 1
                    } else {
                        // Only a line of exactly the key's length with every byte equal is
                        // returned, decoded as UTF-8.
                        return String(bytes, start, suffixLength, Charsets.UTF_8)
                    }
                }
            }
            // Returns null when the range empties without an exact match.
            return null
        }

        @JvmStatic
        fun notification(service: LocationShareService, cid: Long): Notification {
            // The channel is created on every call; recreating an existing channel id does not
            // change the importance, sound or vibration it already has on the device.
            val manager = service.getSystemService(NotificationManager::class.java)
            if (manager != null) {
                val channel = NotificationChannel(
                    "location_share",
                    "位置共享",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "共享实时位置期间的常驻通知"
                    setSound(null, null)
                    enableVibration(false)
                }
                manager.createNotificationChannel(channel)
            }
            // The conversation id travels as an extra; CLEAR_TOP with SINGLE_TOP brings back the
            // existing MainActivity instead of stacking a new one.
            val intent = Intent(service, MainActivity::class.java).apply {
                putExtra("im.locshare.open_map", cid)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The request code is fixed and FLAG_UPDATE_CURRENT replaces extras, so tapping always
            // opens the cid from the most recent call.
            val contentIntent = PendingIntent.getActivity(
                service,
                170,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Ongoing, low priority and without a timestamp; the builder's channel id must equal
            // the id created above or the notification has no channel to post to.
            return NotificationCompat.Builder(service, "location_share")
                .setSmallIcon(R.drawable.ic_location_on)
                .setContentTitle("西克兔")
                .setContentText("正在共享你的位置")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(contentIntent)
                .build()
        }

        @JvmStatic
        fun progressNotification(context: Context, direction: Int, files: Int, progress: Int): Notification {
            // ensureChannel runs before every progress update, so the channel exists even on the
            // first notification.
            ensureChannel(context)
            // With direction 1, files 3 and progress 40 the text reads upload, 3 files, 40%; any
            // direction other than 1 reads as download, and 0 files shows the preparing text.
            val text = if (files == 0) {
                "正在准备…"
            } else {
                val action = if (direction == 1) "上传" else "下载"
                "正在$action $files 个文件 · $progress%"
            }
            return NotificationCompat.Builder(context, "drive_transfer")
                .setSmallIcon(R.drawable.ic_swap_vert)
                .setContentTitle("云盘")
                .setContentText(text)
                .setProgress(100, progress, files == 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open(context))
                .build()
        }

        @JvmStatic
        fun strings(json: String): List<String> =
            runCatching {
                // Malformed JSON, or any other exception while reading, yields an empty list
                // instead of an error; the caller cannot tell "[]" from bad input.
                val array = JSONArray(json)
                List(array.length()) { array.getString(it) }
            }.getOrDefault(emptyList())

        @JvmStatic
        fun toFix(location: AMapLocation): LocationSharePacer.Fix {
            // A negative accuracy is clamped to 0.0; a bearing outside the open range 0 to 360
            // becomes -1.0, so a bearing of exactly 0 is treated as unknown.
            val accuracy = location.accuracy.toDouble().let { if (it < 0.0) 0.0 else it }
            val bearing = location.bearing.toDouble().takeIf { it > 0.0 && it < 360.0 } ?: -1.0
            return LocationSharePacer.Fix(location.latitude, location.longitude, accuracy, bearing)
        }

        /**
         * HTTP_1_0 is removed, and each remaining protocol becomes its identifier string, such as
         * "h2" or "http/1.1".
         */
        @JvmStatic
        fun alpnProtocolNames(protocols: List<Protocol>): ArrayList<String> =
            protocols.filter { it != Protocol.HTTP_1_0 }.mapTo(ArrayList()) { it.toString() }

        @JvmStatic
        @Throws(EOFException::class)
        fun concatLengthPrefixed(protocols: List<Protocol>): ByteArray {
            // Each name is written as one length byte followed by its UTF-8 bytes, so [HTTP_2,
            // HTTP_1_1] becomes 2,"h2",8,"http/1.1"; the single length byte assumes ASCII names
            // shorter than 256 bytes.
            val result = Buffer()
            for (protocol in alpnProtocolNames(protocols)) {
                result.writeByte(protocol.length)
                result.writeUtf8(protocol)
            }
            return result.readByteArray()
        }

        @JvmStatic
        fun create(
            context: Context?,
            destination: NavDestination,
            arguments: Bundle?,
            hostLifecycleState: Lifecycle.State,
            viewModelStoreProvider: NavViewModelStoreProvider?,
        ): NavBackStackEntry {
            // Each entry gets a new random UUID string as its id and no saved state, so two calls
            // never produce entries with the same id.
            return NavBackStackEntry.create(
                context,
                destination,
                arguments,
                hostLifecycleState,
                viewModelStoreProvider,
                UUID.randomUUID().toString(),
                null,
            )
        }

        /** Silent, low-importance channel. */
        @JvmStatic
        fun ensureChannel(context: Context) {
            // Returns silently when no NotificationManager is available, so progressNotification
            // still builds a notification.
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val channel = NotificationChannel(
                "drive_transfer",
                "云盘传输",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "云盘上传、下载的进度"
                setSound(null, null)
                enableVibration(false)
            }
            nm.createNotificationChannel(channel)
        }

        @JvmStatic
        fun fileName(userId: Long, serverHash: String): String {
            // userId 42 and serverHash "ab12" give "im_ab12_42.db"; corrupt copies, backups and
            // temporary files are named by appending to this name.
            return "im_${serverHash}_$userId.db"
        }

        @JvmStatic
        fun isAndroid(): Boolean {
            // The property reads "Dalvik" on Android runtimes, so this returns false on a desktop
            // JVM.
            return "Dalvik" == System.getProperty("java.vm.name")
        }

        @JvmStatic
        fun menuJson(items: List<AppMenuItem>): JSONArray {
            // Recurses into subItems, so every item, even a leaf, carries a sub_items array, empty
            // for leaves; menuOf reads this shape back.
            val array = JSONArray()
            for (item in items) {
                array.put(
                    JSONObject()
                        .put("text", item.text)
                        .put("type", item.type)
                        .put("path", item.path)
                        .put("url", item.url)
                        .put("sub_items", menuJson(item.subItems)),
                )
            }
            return array
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun menuOf(json: JSONArray): ArrayList<AppMenuItem> {
            // Missing string fields become empty strings through optString, and a missing or
            // non-array sub_items gives an empty list; an element that is not an object throws
            // JSONException.
            val result = ArrayList<AppMenuItem>(json.length())
            for (i in 0 until json.length()) {
                val item = json.getJSONObject(i)
                val text = item.optString("text")
                val type = item.optString("type")
                val path = item.optString("path")
                val url = item.optString("url")
                val subSource = item.optJSONArray("sub_items")
                val subItems = if (subSource != null) menuOf(subSource) else emptyList()
                // The constructor takes subItems before url, unlike the JSON key order, so keep
                // this argument order if AppMenuItem changes.
                result.add(AppMenuItem(text, type, path, subItems, url))
            }
            return result
        }

        @JvmStatic
        fun start(context: Context, cid: Long) {
            // Either fine or coarse location permission is enough; a result of 0 is
            // PERMISSION_GRANTED, and with neither granted the service is silently not started.
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0 ||
                ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0
            ) {
                val intent = Intent(context, LocationShareService::class.java).putExtra("cid", cid)
                // Any exception from startService is logged and swallowed, so callers never see a
                // failed start.
                runCatching { context.startService(intent) }.exceptionOrNull()?.let {
                    ImLog.sink.log('W', "LocationShareService", "start failed", it)
                }
            }
        }
    }
}
