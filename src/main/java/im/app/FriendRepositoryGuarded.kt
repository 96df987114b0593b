/*
 * Wrap each FriendRepository refresh (all, requests, friends) in afterSuccess, with no api call
 * first.
 */
package im.app

private suspend fun FriendRepository.guardedRefreshAll() = afterSuccess { refreshAll() }

private suspend fun FriendRepository.guardedRefreshRequests() = afterSuccess { refreshRequests() }

private suspend fun FriendRepository.guardedRefreshFriends() = afterSuccess { refreshFriends() }
