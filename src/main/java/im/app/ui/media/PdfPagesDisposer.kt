/*
 * Provides DisposableEffect results that release PDF resources on disposal. One clears the
 * document state and closes the document on the IO dispatcher outside the composition's scope; the
 * other clears and recycles a page bitmap.
 */
package im.app.ui.media

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Closes the document on the IO dispatcher.
internal class PdfPagesDisposer(private val state: MutableState<PdfDoc?>) : DisposableEffectResult {
    override fun dispose() {
        val doc = state.value
        // State is cleared before closing, so readers see null instead of a closing document.
        state.value = null
        if (doc != null) {
            GlobalScope.launch(Dispatchers.IO) { doc.close() }
        }
    }
}

internal class PdfPageBitmapDisposer(private val state: MutableState<Bitmap?>) : DisposableEffectResult {
    override fun dispose() {
        val bitmap = state.value
        // State is cleared before recycling, so nothing draws a recycled bitmap.
        state.value = null
        bitmap?.recycle()
    }
}
