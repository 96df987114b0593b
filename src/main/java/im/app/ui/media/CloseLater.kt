/*
 * Suspending wrapper that closes the given PDF document.
 */
package im.app.ui.media

internal suspend fun CloseLater(doc: PdfDoc) { doc.close() }
