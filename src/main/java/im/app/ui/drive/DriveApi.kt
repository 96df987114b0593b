/*
 * The drive calls the drive screens make on the session's AppApi (classId 9) that it does not
 * declare: a folder's children, the recent list, a space's trash, and deleting or restoring nodes
 * as one batch with a fresh client_req_id. A page is asked for from [cursor] on when it is set.
 */
package im.app.ui.drive

import im.core.protocol.DriveNodePage
import im.core.protocol.DriveResults
import im.data.network.AppApi

/** 文件夹的子节点（一页）与调用者在该文件夹的角色。 */
suspend fun AppApi.children(nodeId: Long, cursor: String = ""): DriveNodePage =
    http.get("/drive/nodes/$nodeId/children", DriveNodePage.serializer(), if (cursor.isEmpty()) emptyMap() else mapOf("cursor" to cursor))

/** 最近 7 天打开、上传过的文件（一页）。 */
suspend fun AppApi.recent(cursor: String): DriveNodePage =
    http.get("/drive/recent", DriveNodePage.serializer(), if (cursor.isEmpty()) emptyMap() else mapOf("cursor" to cursor))

/** 空间回收站里的条目。 */
suspend fun AppApi.trash(spaceId: Long): DriveNodePage =
    http.get("/drive/spaces/$spaceId/trash", DriveNodePage.serializer())

/** 删除（移入回收站），每个节点一条结果。 */
suspend fun AppApi.delete(nodeIds: List<Long>): DriveResults =
    http.post("/drive/nodes/delete", ids(nodeIds, newReqId()), DriveResults.serializer(), true)

/** 从回收站恢复，每个节点一条结果。 */
suspend fun AppApi.restore(nodeIds: List<Long>): DriveResults =
    http.post("/drive/trash/restore", ids(nodeIds, newReqId()), DriveResults.serializer(), true)
