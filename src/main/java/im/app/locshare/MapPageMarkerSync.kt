/*
 * Keeps a set of AMap markers in step with the current spots. syncMarkers removes markers for ids
 * that have gone, adds markers for new ids, redraws an icon only when its key changes, and moves
 * or animates markers whose position changed. Per-id state is held in markers, shown, moving and
 * iconKeys, and the caller must pass the same maps on every call. buildMarkerBitmap draws each
 * icon.
 */
package im.app.locshare

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

import im.core.presentation.CardUi
import im.core.presentation.NameResolver

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 把 AMap Marker 集合增量对齐到 [spots]：图标带身份键以换头像原地生效，位置平滑插值。 */
internal fun syncMarkers(
    markers: HashMap<Long, Marker>,
    spots: Map<Long, Spot>,
    moving: HashMap<Long, Job>,
    shown: HashMap<Long, Spot>,
    iconKeys: HashMap<Long, String>,
    selfId: Long,
    avatars: SnapshotStateMap<Long, Bitmap?>,
    names: NameResolver,
    map: AMap,
    px: Float,
    accent: Int,
    avatarPlaceholder: Int,
    avatarInitialColor: Int,
    scope: CoroutineScope,
) {
    // These are ids that still have a marker but no longer have a spot. Each one has its animation
    // cancelled and its marker removed, and its entries are cleared from all four maps.
    val gone = markers.keys - spots.keys
    for (sid in gone) {
        moving.remove(sid)?.cancel()
        markers.remove(sid)?.remove()
        shown.remove(sid)
        iconKeys.remove(sid)
    }
    for ((id, s) in spots) {
        val isSelf = id == selfId
        // Only the own marker shows a heading. It is rounded to 10 degrees so small turns do not
        // rebuild the icon, so 47 becomes 50.0. A value of -1.0 means no arrow is drawn.
        val heading = if (isSelf && s.heading >= 0) Math.round(s.heading / 10.0) * 10.0 else -1.0
        val avatar = avatars[id]
        // The key holds the per-id inputs that buildMarkerBitmap uses: whether an avatar exists,
        // the rounded heading and the name. A change in any of them redraws the icon.
        val key = "${avatar != null}|$heading|${names.name(id)}"
        // A new marker starts at its target, and shown is set to that point, so a marker's first
        // appearance is never animated. The own marker gets zIndex 2 and so is drawn above the
        // others.
        val m = markers[id] ?: map.addMarker(
            MarkerOptions().position(LatLng(s.latitude, s.longitude))
                .anchor(0.5f, 0.5f)
                .zIndex(if (isSelf) 2f else 1f),
        ).also {
            markers[id] = it
            shown[id] = s
        }
        if (iconKeys[id] != key) {
            iconKeys[id] = key
            m.setIcon(
                BitmapDescriptorFactory.fromBitmap(
                    buildMarkerBitmap(
                        heading,
                        avatar,
                        names.name(id),
                        px,
                        accent,
                        avatarPlaceholder,
                        avatarInitialColor,
                    ),
                ),
            )
        }
        // The move starts from the last drawn point, which may be partway through an earlier
        // animation, so a new target carries on from there instead of jumping back.
        val start = shown[id] ?: s
        if (start.latitude != s.latitude || start.longitude != s.longitude) {
            moving.remove(id)?.cancel()
            // A move is applied at once when it is under 1e-9 degrees or over 2000 metres. Because
            // the comparison is negated, a NaN distance is also applied at once.
            val degDiff = abs(start.latitude - s.latitude) < 1e-9 &&
                abs(start.longitude - s.longitude) < 1e-9
            if (degDiff || !(CardUi.distanceMeters(
                    start.latitude,
                    start.longitude,
                    s.latitude,
                    s.longitude,
                ) <= 2000.0)
            ) {
                m.position = LatLng(s.latitude, s.longitude)
                shown[id] = s
            } else {
                // The marker moves linearly over 300 ms in steps of about 16 ms; 150 ms in, f is
                // 0.5 and the marker sits halfway. The job is stored in moving so that a later
                // sync or a removal can cancel it.
                moving[id] = scope.launch {
                    val t0 = System.currentTimeMillis()
                    while (true) {
                        val f = ((System.currentTimeMillis() - t0) / 300f).coerceIn(0f, 1f)
                        val lat = start.latitude + (s.latitude - start.latitude) * f
                        val lng = start.longitude + (s.longitude - start.longitude) * f
                        m.position = LatLng(lat, lng)
                        // shown always holds the drawn point, so a cancelled animation leaves a
                        // valid start for the next move.
                        shown[id] = Spot(lat, lng, s.heading)
                        if (f >= 1f) break
                        delay(16)
                    }
                }
            }
        }
    }
}

/** 绘制圆形头像标记：白色描边带阴影，有朝向时外侧画箭头，无头像时画首字。 */
private fun buildMarkerBitmap(
    heading: Double,
    avatar: Bitmap?,
    name: String,
    px: Float,
    accent: Int,
    avatarPlaceholder: Int,
    avatarInitialColor: Int,
): Bitmap {
    val trimmed = name.trim()
    // The first code point is taken rather than the first char, so a surrogate pair stays whole. A
    // blank name gives "?".
    val initial = if (trimmed.isEmpty()) "?" else String(Character.toChars(trimmed.codePointAt(0)))
    val avatarR = 20f * px
    val border = px * 2f
    val ringR = avatarR + border
    val arrow = px * 7f
    // This is half the bitmap's side: the ring radius plus the larger of the arrow room and 8 px.
    // With px 1, ringR is 22 and arrow plus border is 9, which beats 8, so half is 31 and size is
    // 62.
    val half = max(8f * px, arrow + border) + ringR
    val size = (half * 2f).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val c = size / 2f
    // The triangle points up from just inside the ring's top. The canvas is then rotated about the
    // centre by the heading, clockwise from up.
    if (heading >= 0) {
        val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
        val top = c - ringR
        val w = 6f * px
        val base = 1f * px + top
        val path = Path().apply {
            moveTo(c, top - arrow)
            lineTo(c - w, base)
            lineTo(c + w, base)
            close()
        }
        canvas.save()
        canvas.rotate(heading.toFloat(), c, c)
        canvas.drawPath(path, arrowPaint)
        canvas.restore()
    }
    // The ring is drawn after the arrow so it covers the arrow's base. Its shadow is offset down
    // by the border width.
    val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        setShadowLayer(4f * px, 0f, border, 0x33000000)
    }
    canvas.drawCircle(c, c, ringR, ringPaint)
    if (avatar != null) {
        val shader = BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val diameter = 2f * avatarR
        // 等比缩放铺满圆形区域并居中
        val scale = max(diameter / avatar.width, diameter / avatar.height)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        // With px 1 and a 100x50 avatar, scale is max(0.4, 0.8) = 0.8, giving 80x40. That image is
        // centred on c, and the circle crops its sides.
        matrix.postTranslate(c - avatar.width * scale / 2f, c - avatar.height * scale / 2f)
        shader.setLocalMatrix(matrix)
        val avatarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
        canvas.drawCircle(c, c, avatarR, avatarPaint)
    } else {
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = avatarPlaceholder }
        canvas.drawCircle(c, c, avatarR, bgPaint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = avatarInitialColor
            textSize = avatarR * 0.8f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        val fm = textPaint.fontMetrics
        // The baseline is shifted by half of ascent plus descent so the glyph is vertically
        // centred on c.
        canvas.drawText(initial, c, c - (fm.ascent + fm.descent) / 2f, textPaint)
    }
    return bitmap
}
