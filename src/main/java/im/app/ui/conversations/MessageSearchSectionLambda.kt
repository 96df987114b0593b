/*
 * Stores session, state, query and both content lambdas as fields and exposes them as a
 * (ComposerImpl, Int) function, so the caller can be re-run with only a composer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.conversations

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import im.app.AccountSession
import kotlin.Unit

/** 重组时以相同参数再次调用 MessageSearchSection。 */
internal class MessageSearchSectionLambda(
	private val session: AccountSession,
	private val state: MessageSearchState,
	private val query: String,
	private val content: Function2<*, *, *>,
	private val extraContent: Function2<*, *, *>,
) : (ComposerImpl, Int) -> Unit {
	override fun invoke(p1: ComposerImpl, p2: Int) {
		// The incoming p2 is ignored. The flags argument is always
		// updateChangedFlags(1), and p1 becomes the composer argument.
		(::MessageSearchSection as (AccountSession, MessageSearchState, String, Function2<*, *, *>, Function2<*, *, *>, Composer, Int) -> Unit)(session, state, query, content, extraContent, p1, updateChangedFlags(1))
	}
}
