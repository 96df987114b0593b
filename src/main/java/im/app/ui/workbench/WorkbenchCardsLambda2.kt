/*
 * Stores the arguments of one card call so that call can be repeated later with a fresh Composer,
 * which arrives as the first invoke argument; seed picks which card is drawn.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.workbench

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import im.app.AccountSession

// Re-invokes MeetingCard (seed 0) or CalendarCard with the captured arguments.
internal class WorkbenchCardsLambda2 : Function2<Any?, Any?, Any?> {
	public operator override fun invoke(p1: Any?, p2: Any?): Any? {
		when {
			// Any nonzero seed, such as 1, falls through to CalendarCard.
			seed == 0 -> {
				// Bit 0 is set on the stored flags before updateChangedFlags adjusts them; for
				// example, changed 6 becomes 7.
				val updateChangedFlags = updateChangedFlags(changed.or(1))
				(::MeetingCard as (AccountSession, WorkbenchCardActions, Modifier, Composer, Int) -> Unit)(session, actions, modifier, p1 as Composer, updateChangedFlags)
			}
			else -> {
				val updateChangedFlags = updateChangedFlags(changed.or(1))
				(::CalendarCard as (AccountSession, WorkbenchCardActions, Modifier, Composer, Int) -> Unit)(session, actions, modifier, p1 as Composer, updateChangedFlags)
			}
		}
		return Unit
	}
	private val session: im.app.AccountSession
	private val actions: WorkbenchCardActions
	private val modifier: Modifier
	private val changed: Int
	private val seed: Int
	public constructor(p1: im.app.AccountSession, p2: WorkbenchCardActions, p3: Modifier, p4: Int, p5: Int) : super() {
		this.session = p1
		this.actions = p2
		this.modifier = p3
		this.changed = p4
		this.seed = p5
	}
}
