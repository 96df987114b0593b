/*
 * Runs one of three one-argument callbacks, chosen by classId, over fields whose real types depend
 * on which constructor built the object. For classId 0 and 1, a String argument is forwarded to
 * chatInputBarReplaceHash, and the two differ only in the final boolean. The second constructor
 * fixes classId at 2 and stores a pointer-input node, a flag state and an int state in the same
 * fields. On that path, invoke recovers them by casts and reacts to an Offset.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import im.app.ui.assistant.usageBarsPick

// Shared body for several one-argument callbacks; classId selects which one runs.
internal class ChatInputBarLambda55 private constructor(
	private val classId: Int,
	private val chatViewModel: Any,
	private val index: Int,
	private val targetState: MutableState<Any?>,
	private val savedRecordingState: MutableState<*>,
) : Function1<Any?, Any?> {

	/**
	 * This constructor reorders its arguments into the primary one, so its classId must be 0 or 1
	 * to match the casts in invoke.
	 */
	constructor(
		index: Int,
		chatViewModel: ChatViewModel,
		targetState: MutableState<Any?>,
		savedRecordingState: MutableState<Any?>,
		classId: Int,
	) : this(classId, chatViewModel, index, targetState, savedRecordingState)
	/**
	 * shouldDelete becomes targetState, and the int state becomes savedRecordingState.
	 */
	constructor(
		shouldDelete: MutableState<Any?>,
		scrollChange: PointerInputScope,
		baseIndex: Int,
		index: MutableIntState,
	) : this(2, scrollChange, baseIndex, shouldDelete, index)

	override fun invoke(accumulator: Any?): Any? {
		val unit = Unit
		when (classId) {
			0 -> { chatInputBarReplaceHash(index, chatViewModel as ChatViewModel, targetState, savedRecordingState as MutableState<Any?>, accumulator as String, true); return unit }
			1 -> { chatInputBarReplaceHash(index, chatViewModel as ChatViewModel, targetState, savedRecordingState as MutableState<Any?>, accumulator as String, false); return unit }
		}
		// Every classId other than 0 and 1 reaches this point, so the argument must be an Offset.
		val change = accumulator as Offset
		// The flag is set to true before usageBarsPick runs, and only the offset's x
		// coordinate is passed on.
		targetState.value = true
		usageBarsPick(chatViewModel as PointerInputScope, index, savedRecordingState as MutableIntState, change.x)
		return unit
	}
}
