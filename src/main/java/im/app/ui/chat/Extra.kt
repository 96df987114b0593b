/*
 * Groups member, request and optional friend data with two Long values.
 */
package im.app.ui.chat

import im.core.model.Friend
import im.core.model.FriendRequest
import im.core.model.GroupMember

data class Extra(
	val members: List<GroupMember>,
	val friends: Map<Long, Friend>?,
	val requests: List<FriendRequest>,
	val selfTenant: Long,
	val now: Long,
)
