/*
 * Starts background avatar loads for users shown on the map, caching the decoded bitmaps.
 */
package im.app.locshare

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import im.core.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun fetchAvatars(
    scope: CoroutineScope,
    spots: Map<Long, *>,
    avatarCache: SnapshotStateMap<Long, Bitmap?>,
    users: State<Map<Long, User>>,
    context: Context,
    dp: Float,
) {
    for (uid in spots.keys) {
        // Uids already cached, or lacking an avatar value, never start a load.
        if (avatarCache.containsKey(uid)) continue
        val avatar = users.value[uid]?.avatar.orEmpty()
        if (avatar.isEmpty()) continue
        scope.launch {
            // The target size is 40 dp in pixels; for example, dp 2.5 gives 100.
            val bmp = loadAvatar(context, avatar, (40 * dp).toInt())
            // A null bitmap leaves the cache unchanged.
            if (bmp != null) avatarCache[uid] = bmp
        }
    }
}
