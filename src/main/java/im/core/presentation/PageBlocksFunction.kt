/*
 * Picks one of four behaviours by classId, all reading the shared set: hiding closed banners,
 * testing pick-item keys, blanking regex matches by id, or pruning app items.
 */
package im.core.presentation

import im.app.ui.container.PickItem

class PageBlocksFunction(private val classId: Int, private val set: Set<Any?>) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            // Returns false to hide the block; for example, blockId 7 with rev 3 is hidden when
            // "7:3" is in the set.
            0 -> {
                val block = p1 as PageBlock
                // 已关闭的可关闭横幅（按 "blockId:rev" 记录）不再显示
                return !(block.closable && block.content is PageBlockContent.Banner && block.blockId.toString() + ":" + block.rev in set)
            }

            1 -> {
                val it = p1 as PickItem
                return it.key in set
            }
            // Group 1 is parsed as an Int, and the whole match becomes empty when that number is
            // in the set; otherwise the match is kept as is.
            2 -> {
                val m = p1 as MatchResult

                return if (m.groupValues[1].toInt() in set) "" else m.value
            }
            else -> {
                // Items that open an app outside the set are dropped; a null result means nothing
                // remained, so the block is removed.
                val block = p1 as PageBlock
                return when (val c = block.content) {
                    is PageBlockContent.Grid -> {
                        val kept = c.items.filter { it.action !is PageAction.OpenApp || it.action.appId in set }
                        if (kept.isEmpty()) null else block.copy(content = c.copy(items = kept))
                    }

                    is PageBlockContent.Menu -> {
                        val kept = c.items.filterTo(ArrayList()) { it.action !is PageAction.OpenApp || it.action.appId in set }
                        if (kept.isEmpty()) null else block.copy(content = c.copy(items = kept))
                    }

                    else -> block
                }
            }
        }
    }
}
