/*
 * Logs in against a new StubServer before each test, then moves files through FileApiImpl for the
 * API calls and OkHttpObjectStorage or OkHttpTransport for the bytes. The first test uploads a
 * 300,000-byte file whole, checks that the same content uploaded again by sha256 is a hit, and
 * completes a partly downloaded copy. The second test uploads 9 MiB in parts and checks the result
 * the same way. Test files go in one temp folder, which is deleted after each test.
 */
package im.data.network

import im.core.network.DeviceInfo
import im.stub.server.StubServer
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Upload to the stand-in's object storage (whole, multipart, instant by sha256) and a resumed download. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FileTransferTest {
    private lateinit var server: StubServer
    private val okHttp = OkHttpClient()
    private lateinit var files: FileApiImpl
    private val storage = OkHttpObjectStorage(okHttp)
    private val dir = File(System.getProperty("java.io.tmpdir"), "file-transfer-test").apply { mkdirs() }

    @Before fun start() {
        server = StubServer.start()
        // Set before ServerConfig() is built below; the property carries the server's URL.
        System.setProperty("im.server", server.url)
        // A fresh in-memory store for each test, so every run starts without a session.
        val store = AccountSessionStore(MemoryAccountPersistence(null))
        val device = DeviceInfo("dev-files", "Android 15", "Robolectric")
        val http = ImHttp(okHttp, ServerConfig(), device, store)
        // Logs in once here, so the FileApiImpl calls in the tests run with a session.
        runBlocking { AuthApi(http, store, device).login("13800000001", "pass1234") }
        files = FileApiImpl(http)
    }

    @After fun stop() {
        server.stop()
        dir.deleteRecursively()
    }

    /**
     * Lower-case hex of the SHA-256 of the whole file, read into memory at once; instantUpload is
     * matched on this value.
     */
    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    @Test fun uploadThenInstantHitThenResumedDownload() = runBlocking {
        val file = File(dir, "a.bin").apply { writeBytes(Random(1).nextBytes(300_000)) }
        val token = files.uploadToken("file", file.name, file.length(), "application/octet-stream")
        var sent = 0L
        // The callback gets the bytes sent so far; keeping the last value lets the test check that
        // the total equals the file length.
        storage.put(token, file) { sent = it }
        files.complete(token.objectKey)
        assertEquals(file.length(), sent)

        // Same content under a new name: the server already holds it by hash, so hit is true and
        // no bytes are sent.
        val hit = files.instantUpload("file", "copy.bin", file.length(), "application/octet-stream", sha256(file))
        assertTrue(hit.hit)

        // Half the file is already on disk: the rest comes with a Range request.
        val signed = files.sign(listOf(token.fileUrl)).items.single().signedUrl
        // Only the first 100,000 of 300,000 bytes are on disk, so download has to fetch the
        // remaining 200,000 and append them.
        val part = File(dir, "a.part").apply { writeBytes(file.readBytes().copyOf(100_000)) }
        // file.length() is the expected full size; progress is ignored.
        OkHttpTransport(okHttp, 1).download(signed, part, file.length()) {}
        assertArrayEquals(file.readBytes(), part.readBytes())
    }

    @Test fun largeFileGoesUpInParts() = runBlocking {
        val file = File(dir, "big.bin").apply { writeBytes(Random(2).nextBytes(9 * 1024 * 1024)) }
        val token = files.uploadToken("file", file.name, file.length(), "application/octet-stream")
        val multipart = token.multipart!!
        val urls = files.uploadParts(token.objectKey, multipart.uploadId, (1..multipart.partCount).toList()).parts
        val etags = urls.sortedBy { it.partNumber }.map { url ->
            val offset = (url.partNumber - 1) * multipart.partSize
            storage.putPart(url, file, offset, minOf(multipart.partSize, file.length() - offset)) {}
        }
        // The etags are in part-number order because urls were sorted before the map.
        files.completeMultipart(token.objectKey, multipart.uploadId, etags)
        // A hit after completeMultipart shows the server knows the hash of the whole assembled
        // file.
        assertTrue(files.instantUpload("file", "big2.bin", file.length(), "application/octet-stream", sha256(file)).hit)
    }
}
