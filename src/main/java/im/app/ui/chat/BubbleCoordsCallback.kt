/*
 * Overwrites the given MdLinkHit's bubbleCoords with each LayoutCoordinates it is invoked with.
 */
package im.app.ui.chat

import androidx.compose.ui.layout.LayoutCoordinates

class BubbleCoordsCallback(
    val hit: MdLinkHit,
) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(LayoutCoordinates: LayoutCoordinates) {
        hit.bubbleCoords = LayoutCoordinates
    }
}
