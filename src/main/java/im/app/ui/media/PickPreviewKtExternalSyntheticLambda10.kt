/*
 * When run, passes the captured image's id to the callback. Every classId takes the same path.
 */
package im.app.ui.media

import im.core.presentation.AlbumImage

class PickPreviewKtExternalSyntheticLambda10(
    val callback: (Long) -> Unit,
    val image: AlbumImage,
    val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> callback(image.id)
            else -> callback(image.id)
        }
    }
}
