/*
 * Opens the trash or the members for the node's space, or the access list for the node itself.
 */
package im.app.ui.drive

import im.core.protocol.DriveNode

/** Navigates from a node to its space's trash, its space's members or its access list. */
class DriveScreensLambda28(
    val nav: DriveNav,
    val node: DriveNode,
    val classId: Int,
) : Function0<Unit> {
  public override fun invoke() {
    when (classId) {
      0 -> {
        nav.openTrash.invoke(node.spaceId)
        return
      }
      1 -> {
        nav.openMembers.invoke(node.spaceId)
        return
      }
      else -> {
        // Any classId other than 0 or 1 passes nodeId here rather than spaceId.
        nav.openAcl.invoke(node.nodeId)
        return
      }
    }
  }
}
