/*
 * Plays one viewer video by building an ExoPlayer from either a local file or a cached HTTP stream
 * of a signed URL. It routes the player's listener callbacks into the Compose state holders it is
 * given. It then polls the playhead until the calling coroutine is cancelled. A single playback
 * error on a streamed item asks for a re-signed retry by bumping a counter; later errors mark the
 * video as failed. hideControlsAfterDelay hides the controls after three seconds, but only while a
 * video is playing and the scrubber is not being dragged.
 */
package im.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import im.app.AccountSession
import im.app.ImApplication
import im.app.media.VideoCache
import im.core.presentation.ViewerImage
import im.core.sync.FileExpiredException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays the video in [image] full-screen. A local copy plays directly; otherwise the signed URL is
 * streamed through the shared [VideoCache]. The player is exposed as the [player] state; a coroutine
 * ticks its position for the scrubber. An expired link fails gracefully.
 */
suspend fun playViewerVideo(active: Boolean, playable: Boolean, file: File?, image: ViewerImage, account: AccountSession, context: Context, app: ImApplication, videoFailed: MutableState<Boolean>, buffering: MutableState<Boolean>, firstFrame: MutableState<Boolean>, gone: MutableState<Boolean>, playing: MutableState<Boolean>, showControls: VideoControls, ended: MutableState<Boolean>, durationMs: MutableLongState, positionMs: MutableLongState, videoSize: MutableState<VideoSize?>, resigned: MutableState<Boolean>, resignAttempt: MutableIntState, player: MutableState<ExoPlayer?>, seekFraction: MutableState<Float?>) {
    // Returning here leaves every state holder unchanged, so a failure flag from an earlier
    // attempt stays visible.
    if (!active || !playable) return
    // Start a fresh attempt: show buffering, clear any prior failure and first frame.
    videoFailed.value = false
    buffering.value = true
    firstFrame.value = false
    var local = file
    // No local copy passed in: resolve one off the main thread.
    if (local == null) local = withContext(Dispatchers.IO) { loadVideoFile(app, image) }
    // Marks the video as gone rather than failed, which separates expired links from playback
    // errors.
    val fail: () -> Unit = {
        gone.value = true
        buffering.value = false
    }
    // Without a local copy, an expired link fails right away (no player).
    if (local == null && (image.video?.expired == true || account.client.files.isExpired(image.url))) {
        // No player has been created yet, so returning here needs no cleanup.
        fail()
        return
    }
    val item: MediaItem
    val factory: DefaultMediaSourceFactory
    if (local != null) {
        item = MediaItem.fromUri(Uri.fromFile(local))
        factory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context))
    } else {
        // Signing can find the file expired even when the expiry checks above passed; that case
        // ends through the same gone path.
        val signed = try {
            app.graph.media.signedUrl(image.url)
        } catch (_: FileExpiredException) {
            fail()
            return
        }
        // The unsigned URL is the cache key, so every signed variant shares one cache entry.
        item = MediaItem.Builder().setUri(signed).setCustomCacheKey(image.url).build()
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)
        val upstreamFactory = DefaultDataSource.Factory(context.applicationContext, httpFactory)
        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache read or write error makes the data source
        // bypass the cache and read from upstream, so cache trouble does not stop playback.
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(VideoCache.cache(context))
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        factory = DefaultMediaSourceFactory(dataSourceFactory)
    }
    // Passing true with the audio attributes lets the player request and react to audio focus.
    val newPlayer = ExoPlayer.Builder(context).setMediaSourceFactory(factory).setAudioAttributes(AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).setUsage(C.USAGE_MEDIA).build(), true).build()
    newPlayer.addListener(object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playing.value = isPlaying
            if (!isPlaying) showControls.visible = true
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            buffering.value = playbackState == Player.STATE_BUFFERING || (playbackState == Player.STATE_IDLE && newPlayer.playerError == null)
            if (playbackState == Player.STATE_READY) {
                firstFrame.value = true
                // An unknown duration comes back as a negative unset value, which becomes 0 for
                // the scrubber.
                durationMs.longValue = newPlayer.duration.coerceAtLeast(0L)
            }
            ended.value = playbackState == Player.STATE_ENDED
        }

        override fun onPlayerError(error: PlaybackException) {
            buffering.value = false
            // A retry happens only for a streamed item with no video metadata, and only while
            // resigned is still false. Because resigned stays true, a second error on the retried
            // stream sets videoFailed.
            val canResign = local == null && image.video == null && !resigned.value
            if (canResign) {
                resigned.value = true
                // Retry once with a freshly signed URL.
                account.scope.launch { resignAttempt.value++ }
            } else {
                videoFailed.value = true
            }
        }

        override fun onVideoSizeChanged(size: VideoSize) {
            videoSize.value = size
        }
    })
    // The player is published before prepare so the UI can attach to it while it loads.
    player.value = newPlayer
    newPlayer.setMediaItem(item)
    newPlayer.prepare()
    // Stop other audio playback; while in a call the video starts paused.
    app.graph.audioPlayer.stop()
    newPlayer.playWhenReady = !app.graph.audioPlayer.inCall()
    try {
        // This loop never ends by itself: cancelling the coroutine throws out of delay and runs
        // the finally block.
        while (true) {
            // While the scrubber is being dragged, show its position, not the playhead.
            if (seekFraction.value == null) positionMs.longValue = newPlayer.currentPosition.coerceAtLeast(0L)
            // The position refreshes every 200 ms, which is five scrubber updates per second.
            delay(200)
        }
    } finally {
        newPlayer.release()
        // The identity check avoids clearing a player that a newer run has already stored.
        if (player.value === newPlayer) player.value = null
        playing.value = false
        // Without a local copy, cache the file in the background for the next view.
        if (local == null) account.scope.launch { cacheVideoInBackground(app, image) }
    }
}

// --- Control visibility ---
suspend fun hideControlsAfterDelay(showControls: VideoControls, playing: MutableState<Boolean>, seekFraction: MutableState<Float?>) {
    // Runs once per call: if the controls are visible, the video is playing and the scrubber is
    // not being dragged, it waits 3000 ms and then hides them.
    if (showControls.visible && playing.value && seekFraction.value == null) {
        delay(3000)
        showControls.visible = false
    }
}
