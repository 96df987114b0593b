package im.data.network

import im.core.model.User

/** One row of the blocked-users list. */
data class BlockedUser(val user: User, val createdAt: Long)
