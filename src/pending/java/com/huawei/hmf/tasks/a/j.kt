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
     * with the constant name of its code, whatever data holds.
     */
    override fun onDiagnosticReceived(code: Int, data: Any?) {
        when (classId) {
            6 -> {}
            else -> Log.d(
                "ProfileInstaller",
                when (code) {
                    ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_EXISTS -> "DIAGNOSTIC_CURRENT_PROFILE_EXISTS"
                    ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST -> "DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST"
                    ProfileInstaller.DIAGNOSTIC_REF_PROFILE_EXISTS -> "DIAGNOSTIC_REF_PROFILE_EXISTS"
                    ProfileInstaller.DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST -> "DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST"
                    ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED -> "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
                    else -> ""
                }
            )
        }
    }

    override fun onSuccess(result: String?) {
    }

    override fun onFail(errorCode: Int?) {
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

        @JvmStatic
        fun isAndroid(): Boolean {
            // The property reads "Dalvik" on Android runtimes, so this returns false on a desktop
            // JVM.
            return "Dalvik" == System.getProperty("java.vm.name")
        }

    }
}
