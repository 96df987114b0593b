/*
 * Reads probe.full when clicked, so it passes the most recently measured full height.
 */
package im.app.ui.chat

/**
 * 切换展开状态：回传切换后的展开状态、探针量得的全高与上限。
 */
internal class FoldableBodyLambda1(private val function: (Boolean, Int, Int) -> Unit, private val expanded: Boolean, private val probe: FoldProbe, private val limitPx: Int) : Function0<Unit>{
	override fun invoke() {
		function(!expanded, probe.full, limitPx)
	}
}
