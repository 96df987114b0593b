/*
 * Wraps single platform calls for thumbnails, audio capture, signal strength and TLS sockets; the
 * helpers share no state and can be called in any order. The two signal-strength helpers filter a
 * SignalStrength's entries to one radio type. The capture helpers build an
 * AudioPlaybackCaptureConfiguration builder from a projection and then add usages to it.
 */
package im.app.media

import android.app.Notification
import android.content.ContentResolver
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioPlaybackCaptureConfiguration.Builder
import android.media.projection.MediaProjection
import android.net.Uri
import android.net.ssl.SSLSockets
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SignalStrength
import android.util.Size

import com.tencent.rtmp.video.ScreenCaptureService

import javax.net.ssl.SSLSocket

internal object MediaThumbFetcherExternalSyntheticApiModelOutline0 {
    fun lteCellSignalStrengths(ss: SignalStrength): List<CellSignalStrengthLte> = ss.getCellSignalStrengths(CellSignalStrengthLte::class.java)
    fun addUsage14(b: Builder) { b.addMatchingUsage(AudioAttributes.USAGE_GAME) }
    fun loadThumbnail(r: ContentResolver, u: Uri, s: Size): Bitmap = r.loadThumbnail(u, s, null)
    fun newCaptureBuilder(p: MediaProjection): Builder = Builder(p)
    fun wcdmaCellSignalStrengths(ss: SignalStrength): List<CellSignalStrengthWcdma> = ss.getCellSignalStrengths(CellSignalStrengthWcdma::class.java)
    fun setAllowedCapturePolicy(am: AudioManager) { am.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE) }
    fun addUsage1(b: Builder) { b.addMatchingUsage(AudioAttributes.USAGE_MEDIA) }
    /**
     * The notification id is a fixed constant, so repeated calls reuse one notification, and the
     * media projection type is what lets the service hold a MediaProjection.
     */
    fun startForegroundCapture(s: ScreenCaptureService, n: Notification) { s.startForeground(13957237, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) }
    fun enableSessionTickets(s: SSLSocket) { SSLSockets.setUseSessionTickets(s, true) }
}
