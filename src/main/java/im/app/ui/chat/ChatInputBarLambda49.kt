/*
 * Runs one of eighteen no-argument callbacks, chosen by classId, each pairing a read or write of
 * the shared state with a call to function. Some branches reset state to InputPanel.NONE or false
 * before calling function. Others call function first and only then set state to true. The rest
 * call function only while state shows a condition not yet met. Any classId outside 0 to 17 falls
 * through to the reset-then-call path at the end.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState

// Shared body for several no-argument callbacks; classId selects which one runs.
class ChatInputBarLambda49(
	private val function: Function0<Any?>?,
	private val state: MutableState<Any?>,
	private val classId: Int,
) : Function0<Any?> {

	override fun invoke(): Any? {
		val unit = Unit
		when (classId) {
			// Writing state before calling function means function already sees the reset value.
			0 -> { state.value = InputPanel.NONE; function!!.invoke(); return unit }
			1 -> { state.value = false; function!!.invoke(); return unit }
			2 -> { state.value = false; function!!.invoke(); return unit }
			// state.value must hold a Boolean here, or the cast throws ClassCastException.
			3 -> { if (!(state.value as Boolean)) { function!!.invoke() }; return unit }
			4 -> { state.value = false; function!!.invoke(); return unit }
			// function runs while state still holds its old value, and state becomes true only
			// afterwards.
			5 -> { function!!.invoke(); state.value = true; return unit }
			6 -> { state.value = false; function!!.invoke(); return unit }
			7 -> { state.value = false; function!!.invoke(); return unit }
			8 -> { state.value = InputPanel.NONE; function!!.invoke(); return unit }
			// In this branch state holds a callback, which runs before function.
			9 -> { (state.value as Function0<*>).invoke(); function!!.invoke(); return unit }
			10 -> { state.value = false; function!!.invoke(); return unit }
			11 -> { if (!(state.value as Boolean)) { function!!.invoke() }; return unit }
			// This is the only branch that accepts a null function; every other branch uses !!,
			// which throws NullPointerException on null.
			12 -> { state.value = false; if (function != null) { function.invoke() }; return unit }
			// function runs only while the stored Long is null, so once 5L is stored, later calls
			// do nothing.
			13 -> { if ((state.value as Long?) == null) { function!!.invoke() }; return unit }
			14 -> { if (!(state.value as Boolean)) { function!!.invoke() }; return unit }
			15 -> { if (!(state.value as Boolean)) { function!!.invoke() }; return unit }
			16 -> { function!!.invoke(); state.value = true; return unit }
			17 -> { state.value = false; function!!.invoke(); return unit }
		}
		// This is the path for any classId not listed above.
		state.value = false
		function!!.invoke()
		return unit
	}
}
