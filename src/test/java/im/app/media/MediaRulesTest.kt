/*
 * Checks two media rules under Robolectric: MediaPermissions turns the granted permissions into an
 * access level and keeps a flag for the video prompt, and CacheSweep measures and clears cache
 * files under its roots while sparing owned directories and files its keep predicate accepts.
 */
package im.app.media

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun galleryAccessFollowsGrantedPermissions() {
        // Grants accumulate across the steps below: none gives DENIED, the user-selected grant
        // alone gives PARTIAL, and adding READ_MEDIA_IMAGES gives FULL.
        assertEquals(MediaPermissions.Access.DENIED, MediaPermissions.access(app))
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        assertEquals(MediaPermissions.Access.PARTIAL, MediaPermissions.access(app))
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES")
        assertEquals(MediaPermissions.Access.FULL, MediaPermissions.access(app))
        assertTrue(MediaPermissions.shouldAskVideo(app))
        // Once videoAsked is set, shouldAskVideo returns false.
        MediaPermissions.videoAsked = true
        assertFalse(MediaPermissions.shouldAskVideo(app))
    }

    @Test
    fun cacheSweepLeavesOwnedCachesAndKeptFiles() {
        val root = File(app.cacheDir, "sweep").apply { mkdirs() }
        val loose = File(root, "a/tmp.bin").apply { parentFile!!.mkdirs(); writeText("x") }
        val kept = File(root, "a/upload.part").apply { writeText("y") }
        val owned = File(root, "image_cache/p.png").apply { parentFile!!.mkdirs(); writeText("z") }
        // One root, image_cache as an owned directory name, and a keep predicate for .part files.
        val sweep = CacheSweep(listOf(root), setOf("image_cache")) { it.name.endsWith(".part") }
        // Only tmp.bin counts: its one byte gives 1. upload.part is excluded by the keep predicate
        // and image_cache/p.png by ownership.
        assertEquals(1L, sweep.entries().sumOf { CacheSweep.sizeOf(it, sweep.keep) })
        sweep.clear()
        assertFalse(loose.exists())
        assertTrue(kept.exists())
        assertTrue(owned.exists())
    }
}
