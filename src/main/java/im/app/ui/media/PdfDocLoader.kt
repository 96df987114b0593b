/*
 * Opens the PDF on the IO dispatcher and stores the document, or null on failure, in docState; a
 * failure is also logged and reported through the failed callback.
 */
package im.app.ui.media

import androidx.compose.runtime.MutableState
import im.core.model.ImLog
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun loadPdfDoc(file: File, failed: MutableState<() -> Unit>, docState: MutableState<PdfDoc?>) {
    val opened = Ref.ObjectRef<PdfDoc?>()
    val result = try {
        withContext(Dispatchers.IO) { openPdfDoc(file, opened) }
    } catch (cancelled: CancellationException) {
        // Cancellation can arrive after openPdfDoc has filled opened, so the document is closed in
        // GlobalScope because the current scope is already cancelled.
        val doc = opened.element
        if (doc != null) {
            GlobalScope.launch(Dispatchers.IO) { doc.close() }
        }
        throw cancelled
    } catch (error: Exception) {
        ImLog.sink.log('W', "PdfPages", "open pdf failed", error)
        failed.value()
        null
    }
    // This is reached only on success or a non-cancellation failure.
    docState.value = result
}
