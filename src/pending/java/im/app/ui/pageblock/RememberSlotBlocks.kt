/*
 * Resumes the session's mapped slot-block flow collector by emitting null into it.
 */
package im.app.ui.pageblock

import im.app.`AccountSession$special$$inlined$map$4$2`

/** 挂起恢复后重新进入插槽块映射流收集器的 emit。 */
suspend fun resumeSlotBlocksEmit(collector: `AccountSession$special$$inlined$map$4$2`) {
    collector.emit(null)
}
