/*
 * Keeps open-with choices in the private "open_with" preferences file, as keys beginning "d:" plus
 * one comma-joined string under "recent"; markUsed reads through recent() and writes back in the
 * same format.
 */
package im.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * "Open with..." preferences: per-type default apps (keys prefixed "d:") and a most-recently-used
 * list capped at 8.
 */
internal class OpenWithApps(context: Context) {
    /**
     * Keeping the application context means this object never holds on to an Activity.
     */
    internal val app = context.applicationContext
    internal val prefs = app.getSharedPreferences("open_with", Context.MODE_PRIVATE)

    fun defaultKeys(): List<String> =
        prefs.all.keys.filter { it.startsWith("d:") }.map { it.removePrefix("d:") }

    /**
     * Moves the component to the front, drops its older copy and keeps the first 8, so marking b
     * in [a, b, c] gives [b, a, c].
     */
    fun markUsed(component: String) {
        prefs.edit().putString("recent", (listOf(component) + recent().filter { it != component }).take(8).joinToString(",")).apply()
    }

    /**
     * A missing entry becomes an empty string, whose single blank piece is filtered out, giving an
     * empty list.
     */
    fun recent(): List<String> =
        (prefs.getString("recent", null) ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    companion object {
        /** Bake a [Drawable] to a square bitmap. */
        fun bitmapOf(d: Drawable, px: Int): Bitmap {
            val src = d
            // Non-square bitmaps are stretched to px by px.
            if (src is BitmapDrawable && src.bitmap != null) return Bitmap.createScaledBitmap(src.bitmap, px, px, true)
            val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            // setBounds overwrites the drawable's own bounds, which stay changed after this call.
            val c = Canvas(bmp); d.setBounds(0, 0, px, px); d.draw(c)
            return bmp
        }
    }
}
