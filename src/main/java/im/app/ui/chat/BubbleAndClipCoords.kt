/*
 * Implements a layout-coordinates callback that stores one LayoutCoordinates into both link hit
 * holders at once, so both measure links against the same frame.
 */
package im.app.ui.chat

import androidx.compose.ui.layout.LayoutCoordinates

/**
 * 把布局坐标同时写入 [LinkHit] 和 [MdLinkHit]：
 *   - classId 0：写入 `bubbleCoords`；
 *   - 其它：写入 `clipCoords`。
 */
internal class BubbleAndClipCoords(
    private val linkHit: LinkHit,
    private val mdLinkHit: MdLinkHit,
    private val classId: Int,
) : Function1<LayoutCoordinates, Unit> {
    /**
     * Both holders always get the same instance. Each call overwrites the previous value in the
     * chosen slot and leaves the other slot as it was.
     */
    override fun invoke(coordinates: LayoutCoordinates) {
        val c = coordinates
        if (classId != 0) {
            linkHit.clipCoords = c
            mdLinkHit.clipCoords = c
        } else {
            linkHit.bubbleCoords = c
            mdLinkHit.bubbleCoords = c
        }
    }
}
