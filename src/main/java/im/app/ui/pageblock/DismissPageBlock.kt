/*
 * Dismisses a page block through the session's pageBlocks store, using the block's id and rev.
 */
package im.app.ui.pageblock

import im.app.AccountSession
import im.core.presentation.PageBlock

/** 关闭一个页面块：按块标识与版本调用 dismiss。 */
suspend fun dismissPageBlock(account: AccountSession, block: PageBlock) {
    account.pageBlocks.dismiss(block.blockId, block.rev)
}
