/*
 * Plays one voice note at a time through a single MediaPlayer and publishes the playing bubble's
 * id, completed ids and fresh starts as flows. toggle tears down any current player, refuses
 * during a call, then start prepares the new note asynchronously and the proximity listener is
 * registered. Sensor readings drive the audio route and a screen-off wake lock through onProximity
 * and route. stopPlayer only tears down the player, while release drops the sensor, wake lock and
 * earpiece route, so the route survives switching notes and lingers briefly after a note ends.
 */
package im.app.media

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import im.app.ImApplication
import im.app.ui.components.Toasts
import im.core.model.ImLog

import kotlin.math.min

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single-instance voice-note playback.
 *
 * One [MediaPlayer] at a time: [playing] carries the currently playing bubble's message id so each
 * bubble renders from it alone, a second tap stops it, and starting another note stops the first.
 *
 * Call interaction:
 *  * During a call [toggle] refuses with a toast.
 *  * While a note plays, the route follows the proximity sensor: near → earpiece (in communication
 *    mode) and screen off; away → everything restores.
 *  * [started] fires once a note prepared and began from its start.
 */
class AudioPlayer(internal val context: ImApplication) {
  /**
   * Set in start only after prepareAsync was accepted and cleared in stopPlayer, so null means no
   * player object exists.
   */
  internal val _playing = MutableStateFlow<Long?>(null)

  /** Bubble message id whose note is playing, or null. */
  val playing = _playing.asStateFlow()

  /**
   * No replay and a small buffer: tryEmit from player callbacks never suspends, and with no
   * collector the id is simply dropped.
   */
  private val _completed = MutableSharedFlow<Long>(extraBufferCapacity = 4)

  /** Ids whose note played to its end. */
  val completed = _completed.asSharedFlow()

  private val _started = MutableSharedFlow<Long>(extraBufferCapacity = 4)

  /** Ids whose note started from the beginning once prepared. */
  val started = _started.asSharedFlow()

  /**
   * Assigned together with source in start and cleared together with it in stopPlayer.
   */
  internal var player: MediaPlayer? = null
  internal var source: String? = null
  private val main = Handler(Looper.getMainLooper())

  // Posted a moment after a note ends: gives up the proximity watch and the earpiece route.
  private val finish = Runnable { release() }

  /** True while a phone call holds the audio route. */
  var inCall: () -> Boolean = { false }

  // True while the route is the earpiece.
  internal var earpiece = false
  /**
   * Built once; its listener is registered only while a note plays, and its active flag tracks
   * that.
   */
  internal val proximity = Proximity(context, ::onProximity)

  /** Start [source] for [id], or stop it when it's the one playing. Toasts when a call won't allow. */
  fun toggle(id: Long, source: String) {
    // A second tap on the playing bubble ends both the player and the route.
    if (_playing.value == id) {
      stop()
      return
    }
    // The previous note is torn down before the call check, so a refused tap still silences it;
    // the route is kept because the next note may reuse it.
    stopPlayer()
    if (inCall()) {
      Toasts.show("通话中无法播放语音")
      release()
      return
    }
    // Cancels a finish still pending from a note that just ended, so a note started within that
    // window keeps the earpiece route instead of losing it mid-play.
    main.removeCallbacks(finish)
    if (start(seekMs = 0, id, source)) {
      // Watch the proximity sensor while the note plays.
      val proximity = proximity
      val sensor = proximity.sensor
      // stopPlayer leaves the listener registered, so the active check avoids registering it a
      // second time when switching notes.
      if (sensor != null && !proximity.active) {
        proximity.active = true
        proximity.sensors?.registerListener(proximity, sensor, SensorManager.SENSOR_DELAY_NORMAL)
      }
    } else {
      // start has already shown its toast; only the sensor and route are left to undo.
      release()
    }
  }

  fun stop() {
    stopPlayer()
    release()
  }

  /** Give up the proximity watch and the earpiece route; the player is left as it is. */
  internal fun release() {
    // This call does the teardown now, so a queued finish is dropped rather than repeating it
    // later.
    main.removeCallbacks(finish)
    val proximity = proximity
    if (proximity.active) {
      proximity.active = false
      proximity.sensors?.unregisterListener(proximity)
      // Releases the wake lock so the screen isn't left off once the sensor stops reporting.
      proximity.screenOff(on = false)
    }
    if (earpiece) {
      earpiece = false
      route(earpiece = false)
    }
  }

  /** Proximity edge while playing: to the face → earpiece + screen off; away → speaker + screen on. */
  private fun onProximity(near: Boolean) {
    // Called for every sensor reading, not only changes; the isHeld checks in screenOff and the
    // earpiece flag make repeated readings no-ops.
    if (near) {
      proximity.screenOff(on = true)
      if (!earpiece) {
        earpiece = true
        route(earpiece = true)
      }
    } else {
      proximity.screenOff(on = false)
      if (earpiece) { // never de-route a route never taken
        earpiece = false
        route(earpiece = false)
      }
    }
  }

  /**
   * Aim playback at the built-in earpiece (entering `MODE_IN_COMMUNICATION`), or clear that route
   * and leave the mode again unless a call holds it.
   */
  internal fun route(earpiece: Boolean) {
    val am = context.getSystemService(AudioManager::class.java) ?: return
    // Failures in the mode or device calls are logged and swallowed, leaving the earpiece flag as
    // the caller set it.
    runCatching {
        if (earpiece) {
          am.mode = AudioManager.MODE_IN_COMMUNICATION
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) // first built-in earpiece
            // When no built-in earpiece is listed, nothing is selected and only the mode has
            // changed.
            am.availableCommunicationDevices
              .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
              ?.let(am::setCommunicationDevice)
          else @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
        } else {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
          // Leave the communication mode only when no call holds it.
          if (!inCall() && am.mode == AudioManager.MODE_IN_COMMUNICATION)
            am.mode = AudioManager.MODE_NORMAL
        }
      }
      .onFailure { ImLog.sink.log('W', "AudioPlayer", "route to earpiece=$earpiece failed", it) }
  }

  /** Prepare [source] and play it from [seekMs]; false (after a toast) when it can't be opened. */
  internal fun start(seekMs: Int, id: Long, source: String): Boolean {
    val mp = MediaPlayer()
    return try {
      // Voice-communication usage while routed to the earpiece, media otherwise.
      mp.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(if (earpiece) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      // Throws for a source that can't be opened; the catch then releases mp and returns false,
      // leaving player, source and playing untouched.
      mp.setDataSource(source)
      mp.setOnPreparedListener {
        // Seeks only for a positive offset; with seekMs 0 the note starts from the top and started
        // emits the id.
        if (seekMs > 0) it.seekTo(seekMs)
        it.start()
        if (seekMs == 0) _started.tryEmit(id) // only a fresh start counts
      }
      mp.setOnCompletionListener {
        // Read before stopPlayer clears playing, otherwise completed would have no id to emit.
        val done = _playing.value
        stopPlayer()
        main.removeCallbacks(finish)
        // Removing first keeps at most one finish queued; release then runs DONE_DELAY_MS (600 ms)
        // after the end.
        main.postDelayed(finish, DONE_DELAY_MS)
        if (done != null) _completed.tryEmit(done)
      }
      mp.setOnErrorListener { _, what, extra ->
        ImLog.sink.log('W', "AudioPlayer", "play error what=$what extra=$extra", null)
        // stop rather than stopPlayer, so an error also drops the route, sensor and wake lock at
        // once.
        stop()
        Toasts.show("语音播放失败")
        // Returning true marks the error handled, so the completion listener doesn't also run.
        true
      }
      mp.prepareAsync()
      // State is assigned only once prepareAsync was accepted; the prepared callback fires later.
      player = mp
      this.source = source
      _playing.value = id
      true
    } catch (e: Exception) {
      ImLog.sink.log('W', "AudioPlayer", "play failed", e)
      mp.release()
      Toasts.show("语音播放失败")
      false
    }
  }

  /** Tear the MediaPlayer down to idle, keeping the proximity/route state. */
  internal fun stopPlayer() {
    // stop can throw when the player is unprepared or in error, so it is wrapped; release runs
    // either way.
    player?.let { mp ->
      runCatching { mp.stop() }
      mp.release()
    }
    player = null
    source = null
    _playing.value = null
  }

  /**
   * Wraps the proximity sensor and a proximity screen-off wake lock; the owner registers and
   * unregisters it and keeps active in step.
   */
  internal class Proximity(context: ImApplication, private val onChange: (near: Boolean) -> Unit) :
    SensorEventListener {
    var active = false
    /**
     * Null without a sensor service or proximity sensor; toggle then never registers and the route
     * never changes.
     */
    val sensors = context.getSystemService(SensorManager::class.java)
    val sensor = sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    /**
     * Null when the wake-lock level isn't supported, making screenOff a no-op; not
     * reference-counted, so one release undoes repeated acquires.
     */
    private val wake =
      context
        .getSystemService(PowerManager::class.java)
        ?.takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
        ?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "im:voice-proximity")
        ?.apply { setReferenceCounted(false) }

    // Near when closer than the sensor's range, capped at 5.
    override fun onSensorChanged(event: SensorEvent) {
      val s = sensor ?: return
      val distance = event.values.firstOrNull() ?: return
      // Example: a sensor with maximumRange 1 that reports 0 or 1 is near at 0 and away at 1; one
      // with range 10 uses 5 as its threshold.
      val near = distance < min(s.maximumRange, 5f)
      onChange(near)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun screenOff(on: Boolean) {
      val wl = wake ?: return
      runCatching {
        when {
          // Held for at most 10 minutes.
          on && !wl.isHeld -> @Suppress("WakelockTimeout") wl.acquire(10 * 60 * 1000L)

          // Releases only when held; any failure in acquire or release is swallowed by
          // runCatching.
          !on && wl.isHeld -> wl.release(1)
        }
      }
    }
  }

  companion object {
    /** AudioDeviceInfo types that count as a headset. */
    @JvmField
    val HEADSETS = setOf(3, 4, 8, 7, 22, 26)

    // Delay before the route is given up after a note ends.
    private const val DONE_DELAY_MS = 600L
  }
}
