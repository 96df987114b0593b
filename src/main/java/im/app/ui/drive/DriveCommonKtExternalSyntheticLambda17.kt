/*
 * Variant 0 validates a proposed name: the node's current name passes as null, and any other name
 * is checked by `DriveNames.error`. Other variants mark a transfer as conflicting with this node.
 */
package im.app.ui.drive

import im.core.model.DriveTransfer
import im.core.presentation.DriveNames
import im.core.protocol.DriveNode

/** Name check against a drive node, and marking a transfer as conflicting with that node. */
class DriveCommonKtExternalSyntheticLambda17(
    val node: DriveNode,
    val variant: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (variant) {
        0 -> (p1 as String).let { if (it == node.name) null else DriveNames.error(it) }
        else -> (p1 as DriveTransfer).let {
            // Produces a copy with state 5, the error cleared, the node id set to this node's id
            // and the size kept.
            it.copy(state = 5, errorCode = 0, nodeId = node.nodeId, size = it.size)
        }
    }
}
