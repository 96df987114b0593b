/*
 * Deletes or rejects a friend through api, then hands afterSuccess the refresh that matches what
 * changed.
 */
package im.app

internal suspend fun FriendRepository.deleteFriend(userId: Long) = api.run {
    http.delete("/friends/$userId")
    afterSuccess { refreshAll() }
}

internal suspend fun FriendRepository.rejectFriend(userId: Long) = api.run {
    reject(userId)
    afterSuccess { refreshRequests() }
}
