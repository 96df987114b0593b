/*
 * Returns a closure that clears one WebFeatures request: 0 the file choice, 1 the permission ask,
 * any other id the download.
 */
package im.app.ui.container

/** Clears the WebFeatures request selected by [classId]. */
fun WebFeatureResetAction(features: WebFeatures, classId: Int): () -> Unit = {
    when (classId) {
        0 -> features.fileChoose = null
        1 -> features.permissionAsk = null
        else -> features.downloaded = null
    }
}
