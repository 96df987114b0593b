/*
 * Emits a single null into the given flow collector.
 */
package im.app.ui.org

import kotlinx.coroutines.flow.FlowCollector

suspend fun emitMapped(collector: FlowCollector<Any?>): Unit {
    collector.emit(null)
}
