/*
 * Captures CardTitle's arguments so the title can be redrawn later with the Composer given as the
 * first invoke argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.workbench

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Re-invokes CardTitle with the captured arguments.
internal class WorkbenchCardsLambda5 : Function2<Any?, Any?, Any?> {
	public operator override fun invoke(p1: Any?, p2: Any?): Any? {
		val updateChangedFlags = updateChangedFlags(49)
		// tint comes after the flags, in the last position.
		(@androidx.compose.runtime.Composable { CardTitle(resId, title, color) } as (androidx.compose.runtime.Composer, Int) -> Unit)(p1 as Composer, updateChangedFlags)
		return Unit
	}
	private val resId: Int
	private val color: Int
	private val tint: Int
	private val title: String
	/**
	 * The fourth argument becomes tint and the fifth becomes title.
	 */
	public constructor(p1: Int, p2: Int, p3: Int, p4: Int, p5: String) : super() {
		this.resId = p1
		this.color = p2
		this.tint = p4
		this.title = p5
	}
}
