/*
 * Drives the app from MainActivity under Robolectric against the server held by TestServer,
 * covering media in chats: document preview, voice notes, video during a call, opening with
 * another app, uploads, cache clearing, album sends, hold-to-talk recording and the camera page.
 * Each test seeds the shared store while holding its lock, builds the activity, then moves through
 * the screens by tapping shown texts or semantics nodes and waits on either the view tree or the
 * store. For album tests, phoneHolds fills PhoneMedia's static row list and registers byte streams
 * on the shadow resolver. sendFromAlbum must run after that, because it installs PhoneMedia under
 * the media store authority and waits for one cell per row. The press helper sends a real down/up
 * touch pair with wall-clock holding between them, and the Microphone shadow gives recordings
 * content.
 */
package im.app.ui.media

import android.app.Activity
import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import im.app.JobsTest
import im.app.MainActivity
import im.app.TestServer
import im.app.app
import im.app.click
import im.app.idle
import im.app.nodes
import im.app.signIn
import im.app.texts
import im.app.waitFor
import im.app.peerAnswers
import im.app.call.CallManager
import im.stub.server.o
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/** Media from the program's start: MainActivity, a chat's attachments, the file preview, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaJobsTest : JobsTest() {
    /**
     * Re-reads TestServer.server.store on each access. Every read or write of it below is inside
     * synchronized(store), so seeding and checks hold the same lock as any other code that
     * synchronizes on it.
     */
    private val store get() = TestServer.server.store

    /**
     * Depth-first walk that collects every WebView in the tree. A WebView's own children are not
     * searched, and a view that is not a group adds nothing.
     */
    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } } ?: emptyList()

    @Test
    fun aSentDocumentIsConvertedOnTheServerAndShownInThePreview() {
        val session = signIn()
        synchronized(store) {
            // The peer is found by phone number. first throws if the seeded users lack it, failing
            // the test before any UI runs.
            val peer = store.users.values.first { it.phone == "13800000002" }.id
            val doc = store.files.newObject(peer, "file", "周报.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            store.files.put(doc, "本周完成了发布".toByteArray())
            // Posts a file message from the peer into the one-to-one conversation. Its content
            // carries the object's url from fileUrl(key), plus name, size and mime, the fields the
            // chat shows and the preview fetches by.
            store.post(store.single(session.userId, peer), peer, "file",
                o("url" to store.files.fileUrl(doc.key), "name" to doc.name, "size" to doc.size, "mime" to doc.mime))
        }
        // setup() runs the activity through create, start and resume. The decor view is the root
        // that texts and click search.
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        waitFor { "周报.docx" in texts(decor) }
        click(decor, "周报.docx")

        // The server answers "converting" first; the screen polls until the page is ready and shows it.
        waitFor(15_000) { webViews(decor).any { shadowOf(it).lastLoadedUrl?.startsWith("file:") == true } }
        // Once the converted page shows, the app bar offers forward, save and open-with.
        waitFor { "更多" in texts(decor) }
    }

    @Test
    fun aVoiceNoteIsDownloadedAndPlayedFromItsBubble() {
        // Every player created from here reports a 3000 ms duration with no preparation delay, so
        // preparing succeeds at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val session = signIn()
        synchronized(store) {
            val peer = store.users.values.first { it.phone == "13800000002" }.id
            val note = store.files.newObject(peer, "audio", "note.m4a", "audio/mp4")
            store.files.put(note, ByteArray(256) { it.toByte() })
            store.post(store.single(session.userId, peer), peer, "audio",
                o("url" to store.files.fileUrl(note.key), "duration_ms" to 3000, "size" to note.size))
        }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        // The bubble labels the 3000 ms duration_ms as whole seconds with a ″ mark, so "3″" finds
        // and taps the bubble.
        waitFor { "3″" in texts(decor) }
        click(decor, "3″")
        // Playback is judged by the app's audio player state becoming non-null, not by any
        // MediaPlayer shadow.
        waitFor { app().graph.audioPlayer.playing.value != null }
    }

    @Test
    fun aReceivedVideoOpenedDuringACallDoesNotStartPlaying() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val players = ArrayList<ShadowMediaPlayer>()
        // Collects the shadow of every player created from now on, so later checks can read each
        // player's state.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val session = signIn()
        // Peer and conversation are fetched in separate short locked blocks, because both are
        // needed outside the lock for the call.
        val peer = synchronized(store) { store.users.values.first { it.phone == "13800000002" }.id }
        val conv = synchronized(store) { store.single(session.userId, peer) }
        synchronized(store) {
            val clip = store.files.newObject(peer, "file", "clip.mp4", "video/mp4")
            store.files.put(clip, ByteArray(1024) { it.toByte() })
            store.post(conv, peer, "file",
                o("url" to store.files.fileUrl(clip.key), "name" to clip.name, "size" to clip.size, "mime" to clip.mime))
        }
        // A call is going on: this account rings the peer, who answers and enters the RTC room.
        session.calls.start(conv.cid, peer, "audio")
        // Waits until the app's call is OUTGOING before reading the server's call list, so last()
        // finds this call and not an older one.
        waitFor { session.calls.state.value?.phase == CallManager.Phase.OUTGOING }
        // Relies on live.calls keeping insertion order, so the newest call is last.
        val call = synchronized(store) { store.live.calls.values.last() }
        // The peer's answer moves the call into the in-call state that the preview must respect.
        peerAnswers(session, call, peer)
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        waitFor { "clip.mp4" in texts(decor) }
        click(decor, "clip.mp4")
        // The preview's autoplaying player gets ready but stays still, without an in-call toast.
        waitFor { players.any { it.state == ShadowMediaPlayer.State.PREPARED || it.state == ShadowMediaPlayer.State.STARTED } }
        // Comparing with an empty list makes a failure print the players that did start.
        assertEquals(emptyList<ShadowMediaPlayer>(), players.filter { it.state == ShadowMediaPlayer.State.STARTED })
        // No text beginning "通话中无法播放" may be shown either, so the preview stays silent rather than
        // warning.
        assertEquals(emptyList<String>(), texts(decor).filter { it.startsWith("通话中无法播放") })
        // Hangs up and waits for the server record to read "ended", so no live call is left behind
        // for later tests.
        session.calls.hangup(null)
        waitFor { synchronized(store) { call.state == "ended" } }
    }

    @Test
    fun aFileThatCannotBePreviewedIsDownloadedAndOpenedWithAnotherApp() {
        val session = signIn()
        synchronized(store) {
            val peer = store.users.values.first { it.phone == "13800000002" }.id
            val zip = store.files.newObject(peer, "file", "资料.zip", "application/zip")
            store.files.put(zip, ByteArray(512) { it.toByte() })
            store.post(store.single(session.userId, peer), peer, "file",
                o("url" to store.files.fileUrl(zip.key), "name" to zip.name, "size" to zip.size, "mime" to zip.mime))
        }
        // The phone has a viewer for zip files.
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.Unzip")
        // Installs a package whose exported activity has an ACTION_VIEW filter with the DEFAULT
        // category for application/zip. An implicit VIEW intent for a zip therefore resolves to
        // it, and the app can list it.
        shadowOf(app().packageManager).installPackage(PackageInfo().apply { packageName = viewer.packageName })
        shadowOf(app().packageManager).addOrUpdateActivity(ActivityInfo().apply { packageName = viewer.packageName; name = viewer.className; exported = true })
        shadowOf(app().packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("application/zip") })

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = main.window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        waitFor { "资料.zip" in texts(decor) }
        click(decor, "资料.zip")
        waitFor { "用其他应用打开" in texts(decor) }
        click(decor, "用其他应用打开")
        // The app's own chooser lists the viewer under a label containing "viewer", and tapping
        // that label starts it.
        waitFor { texts(decor).any { "viewer" in it } }
        click(decor, texts(decor).first { "viewer" in it })
        // nextStartedActivity pops the most recent intent started from the activity. Its component
        // and MIME type show which app was chosen and how the file was offered.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(viewer, started.component)
        assertEquals("application/zip", started.type)
    }

    @Test
    fun aFilePickedFromThePhoneIsUploadedAndSentToTheChat() {
        val session = signIn()
        val conv = synchronized(store) { store.single(session.userId, store.users.values.first { it.phone == "13800000002" }.id) }
        // 2048 bytes are written, and the final check looks for "size":2048 in the sent message's
        // JSON, tying the upload to this file.
        val picked = File(app().cacheDir, "plan.pdf").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = main.window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        // The input bar's "more" button opens the attachment panel.
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick)?.label == "更多" } }
        // The "more" button has no text, only an OnClick label, so its action is invoked through
        // semantics. idle() then lets the panel compose before "文件" is looked up.
        nodes(decor).first { it.config.getOrNull(SemanticsActions.OnClick)?.label == "更多" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        click(decor, "文件")
        waitFor { "从手机文件中选择" in texts(decor) }
        click(decor, "从手机文件中选择")
        // The system document picker answers with the chosen file.
        val request = shadowOf(main).nextStartedActivityForResult
        // The app must launch the system document picker, checked by its action, before a result
        // can be fed back.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Its bytes go to object storage and the chat gets a file message for them.
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.type == "file" && "\"size\":2048" in it.content.toString() } } }
    }

    @Test
    fun clearingTheCacheFromStorageSettingsDeletesLooseCacheFiles() {
        signIn()
        // A 4096-byte file in a subdirectory of cacheDir, so clearing must reach nested entries,
        // not just top-level files.
        val loose = File(app().cacheDir, "old/loose.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "我" in texts(decor) }
        click(decor, "我")
        waitFor { "设置" in texts(decor) }
        click(decor, "设置")
        waitFor { "存储空间" in texts(decor) }
        click(decor, "存储空间")
        // Waits for the cache size to finish computing ("计算中…" gone), so "清理" is pressed on a
        // settled page.
        waitFor { "缓存" in texts(decor) && "计算中…" !in texts(decor) }
        click(decor, "清理")
        // The dialog's button (the last one shown) confirms.
        waitFor { "清理缓存" in texts(decor) }
        // Both the page's row button and the dialog's button have a child text "清理". Taking the
        // last clickable match picks the dialog's, which comes after the page in traversal.
        nodes(decor).last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.children.any { c -> c.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "清理" } == true } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Success means the loose file was deleted from disk.
        waitFor { !loose.exists() }
    }

    /** The phone's media store: the rows of a picture and a clip (their bytes are registered with the resolver). */
    class PhoneMedia : ContentProvider() {
        /**
         * rows lives in the companion, so every provider instance and every test shares it. Album
         * tests clear it before adding their own items.
         */
        companion object {
            val rows = ArrayList<Map<String, Any?>>()
        }
        /**
         * Nothing to initialise; returning true marks the provider as loaded.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // A path containing "/video/" selects rows whose mime_type starts with "video/", and
            // any other path selects the rest. For example, …/video/media/2 looks only at video
            // rows.
            val video = "/video/" in uri.path.orEmpty()
            // A numeric last segment narrows the query to that _id. A collection Uri ends in a
            // non-number, gives null here, and returns every row of its kind.
            val id = uri.lastPathSegment?.toLongOrNull()
            val picked = rows.filter { (it["mime_type"] as String).startsWith("video/") == video && (id == null || it["_id"] == id) }
            // Columns come from the caller's projection, else from the first matched row's keys.
            // With no projection and no match, the cursor has the single column _id and no rows.
            val cols = projection ?: picked.firstOrNull()?.keys?.toTypedArray() ?: arrayOf("_id")
            // Each row fills values in column order, and a column the row lacks gets null.
            return MatrixCursor(cols).apply { picked.forEach { r -> addRow(cols.map { r[it] }) } }
        }
        /**
         * Matches the Long _id against the parsed last segment. No match, or a non-numeric
         * segment, yields a null type.
         */
        override fun getType(uri: Uri) = rows.firstOrNull { it["_id"] == uri.lastPathSegment?.toLongOrNull() }?.get("mime_type") as String?
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** Puts [file] into the phone's media store as item [id]; returns its content Uri. */
    private fun phoneHolds(id: Long, file: File, mime: String, w: Int, h: Int, durationMs: Long): Uri {
        val video = mime.startsWith("video/")
        // The item's Uri is the video or image external collection with the id appended, matching
        // what query() expects.
        val uri = ContentUris.withAppendedId(if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
        // All items share bucket 7, "Camera". date_added is 100 − id, so item 1 gets 99 and item 2
        // gets 98, and newest-first ordering lists lower ids first.
        PhoneMedia.rows += mapOf("_id" to id, "bucket_id" to 7L, "bucket_display_name" to "Camera", "width" to w, "height" to h, "_size" to file.length(),
            "mime_type" to mime, "orientation" to 0, "date_added" to 100L - id, "duration" to durationMs, "_display_name" to file.name)
        // The resolver serves the file's bytes for this Uri, opening a fresh stream on every call.
        shadowOf(app().contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    /** Opens 李四's chat, ticks the first [count] items of the album page (the badge inside each cell) and sends them. */
    private fun sendFromAlbum(count: Int) {
        // Grants both media read permissions up front so the album opens without a permission
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        Robolectric.setupContentProvider(PhoneMedia::class.java, MediaStore.AUTHORITY)
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        clickLabel(decor, "更多")
        click(decor, "相册")
        // Waits until one badge is shown per registered row.
        waitFor { badges(decor).size == PhoneMedia.rows.size }
        // Ticks badges 0 until count. Idling after each click lets the selection recompose before
        // the next lookup.
        repeat(count) { badges(decor)[it].config[SemanticsActions.OnClick].action!!.invoke(); idle() }
        // The send button's label includes the tick count, e.g. "发送(2)" for two items.
        click(decor, "发送($count)")
    }

    @Test
    fun aPictureAndAClipPickedFromTheAlbumAreSentToTheChat() {
        val session = signIn()
        val conv = synchronized(store) { store.single(session.userId, store.users.values.first { it.phone == "13800000002" }.id) }
        // The phone holds a photo and an H.264 clip small enough to go as it is.
        val png = File(app().cacheDir, "p1.png").apply {
            // A 64×48 PNG, so the photo has real decodable pixels.
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Clears rows that earlier tests left in the shared list.
        PhoneMedia.rows.clear()
        phoneHolds(1, png, "image/png", 64, 48, 0L)
        val clip = phoneHolds(2, File(app().cacheDir, "c2.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }, "video/mp4", 640, 360, 3000L)
        // The DataSource is keyed by the clip's Uri. The retriever and extractor shadows answer
        // for that key when the app opens the clip.
        val source = DataSource.toDataSource(app(), clip)
        // Registers a 3000 ms duration, a 640×360 size and a 1000000 bitrate as the clip's
        // metadata.
        mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "3000", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "640",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "360", MediaMetadataRetriever.METADATA_KEY_BITRATE to "1000000")
            .forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(source, k, v) }
        // A frame at time 0, so a thumbnail can be taken.
        ShadowMediaMetadataRetriever.addFrame(source, 0L, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
        // One video/avc track at 640×360, so the extractor reports an H.264 stream.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 640, 360), ByteArray(16))
        sendFromAlbum(2)
        // The clip goes as it is: a file message that carries its video details.
        waitFor { synchronized(store) { conv.msgs.any { it.type == "image" } && conv.msgs.any { it.type == "file" && "\"duration_ms\":3000" in it.content.toString() } } }
    }

    @Test
    fun aClipWhoseFormatCannotBeReadIsSentAsAFile() {
        val session = signIn()
        val conv = synchronized(store) { store.single(session.userId, store.users.values.first { it.phone == "13800000002" }.id) }
        PhoneMedia.rows.clear()
        // A 3000-byte QuickTime item with zero size and duration. No metadata or tracks are
        // registered for its Uri.
        phoneHolds(3, File(app().cacheDir, "c3.mov").apply { writeBytes(ByteArray(3000) { it.toByte() }) }, "video/quicktime", 0, 0, 0L)
        sendFromAlbum(1)
        // Expects a file message naming c3.mov whose content has no "video": key, i.e. one sent
        // without video details.
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.type == "file" && "c3.mov" in it.content.toString() && "\"video\":" !in it.content.toString() } } }
    }

    /**
     * Matches clickable nodes whose parent is also clickable and whose grandparent carries
     * CollectionInfo. These are the tick badges nested inside clickable grid cells.
     */
    private fun badges(decor: View) = nodes(decor).filter { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && n.parent?.config?.getOrNull(SemanticsActions.OnClick) != null &&
            n.parent?.parent?.config?.getOrNull(SemanticsProperties.CollectionInfo) != null
    }

    private fun clickLabel(decor: View, label: String) {
        // Waits for a node with this OnClick label, then invokes its action directly, since such
        // controls show no text to tap.
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsActions.OnClick)?.label == label } }
        nodes(decor).first { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Presses the node showing or described as [text] with a real touch, held for [holdMs] of wall time. */
    private fun press(decor: View, text: String, holdMs: Long) {
        // Matches exact shown text, or a content-description entry equal to text. Throws if
        // nothing matches.
        val node = nodes(decor).first { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        }
        // The touch lands at the centre of the node's window bounds, the coordinates the decor
        // view dispatches in.
        val at = node.boundsInWindow.center
        // Both events share this down time, so they form one gesture.
        val down = SystemClock.uptimeMillis()
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        idle()
        // Holds by wall clock, idling every 50 ms so timers and recomposition run during the
        // press. A holdMs of 0 makes it a plain tap.
        val end = System.currentTimeMillis() + holdMs
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(50) }
        // The up event is stamped with the current uptime, so the gesture lasts as long as the
        // wall-clock hold.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        idle()
    }

    /** The phone's microphone: the recorder's file holds sound once recording starts. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        @Implementation
        override fun start() {
            super.start()
            // After the real start, writes 2048 bytes to the output path, so the recorded file is
            // not empty when the app reads it.
            File(outputPath).writeBytes(ByteArray(2048) { it.toByte() })
        }
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun aVoiceNoteHeldToTalkIsRecordedAndSent() {
        val session = signIn()
        val conv = synchronized(store) { store.single(session.userId, store.users.values.first { it.phone == "13800000002" }.id) }
        // Grants microphone access so recording starts without a prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        // The "语音" control switches the input bar to hold-to-talk.
        clickLabel(decor, "语音")
        waitFor { "按住 说话" in texts(decor) }
        // Held for 1500 ms, so the recording runs for a while before release sends it.
        press(decor, "按住 说话", 1500)
        // Success is an audio message from this user reaching the server.
        waitFor { synchronized(store) { conv.msgs.any { it.senderId == session.userId && it.type == "audio" } } }
    }

    @Test
    fun theCameraPageOpensFromTheChatAndItsShutterFallsBackWithoutACamera() {
        signIn()
        // Grants camera and microphone so the viewfinder opens without prompts.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitFor { "李四" in texts(decor) }
        click(decor, "李四")
        clickLabel(decor, "更多")
        click(decor, "拍摄")
        // The viewfinder's video-mode shutter: a tap takes a photo; with no camera bound the page says so and stays.
        waitFor { nodes(decor).any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("轻触拍照，按住录像") == true } }
        // A zero-length hold is a tap, which the shutter treats as taking a photo.
        press(decor, "轻触拍照，按住录像", 0)
        // Either text is accepted, whichever the page shows when no camera is bound.
        waitFor { texts(decor).any { "相机" in it || "拍照失败" in it } }
    }
}
