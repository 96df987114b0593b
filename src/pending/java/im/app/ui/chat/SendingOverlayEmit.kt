@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * On resume, stores the result, sets the top bit of label, then calls outer.emit again with a null
 * value and itself.
 */
package im.app.ui.chat

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SendingOverlayEmit(private val outer: ChatFlowCollector, completion: Continuation<Any?>) : ContinuationImpl(completion) { var label = 0; var result: Any? = null; override fun invokeSuspend(result: Any?): Any? { this.result = result; this.label = this.label or Int.MIN_VALUE; return outer.emit(null, this) } }
