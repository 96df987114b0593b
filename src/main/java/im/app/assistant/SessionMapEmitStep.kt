/*
 * Emits a single null into the wrapped flow collector when run.
 */
package im.app.assistant

import kotlinx.coroutines.flow.FlowCollector

class SessionMapEmitStep(private val owner: FlowCollector<Any?>) {
    suspend fun run() = owner.emit(null)
}
