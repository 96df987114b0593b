/*
 * Per-window base bar colors plus open scrims, recomposited into both bars by apply.
 */
package im.app.ui.components

import android.view.Window
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.toArgb

/**
 * 按窗口记录状态栏/导航栏的底色，并把当前打开的遮罩色依次叠加到底色上，写回这两栏。
 */
object ScrimBars {
    class Entry(val status: Int, val nav: Int) {
        /**
         * Insertion order makes later-opened scrims layer above earlier ones.
         */
        val open = LinkedHashMap<String, Color>()
    }
    val byWindow = HashMap<Window, Entry>()

    fun apply(window: Window, e: Entry) {
        var s = Color(e.status)
        var n = Color(e.nav)
        // With no open scrims, the base colors are written back unchanged.
        for (c in e.open.values) { s = c.compositeOver(s); n = c.compositeOver(n) }
        window.statusBarColor = s.toArgb()
        window.navigationBarColor = n.toArgb()
    }
}
