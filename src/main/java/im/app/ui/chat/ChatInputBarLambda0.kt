/*
 * Places one already-measured child at offset zero inside a layout's placement block, and the
 * classId given at construction picks which placement call is used.
 */
package im.app.ui.chat

import androidx.compose.ui.layout.Placeable

class ChatInputBarLambda0(val placeable: Placeable, val classId: Int) :
        Function1<Placeable.PlacementScope, Unit> {

    override fun invoke(scope: Placeable.PlacementScope) {
        // classId 为 2 时按布局方向放置，其余按绝对坐标放在左上角
        with(scope) { if (classId != 2) placeable.place(0, 0) else placeable.placeRelative(0, 0) }
    }
}
