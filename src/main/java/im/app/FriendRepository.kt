/*
 * Keeps the local friend and friend-request tables in line with the server. Each pull fetches over
 * the network first, then writes into the shared database. Every refresh runs under one mutex, so
 * pulls never interleave. The synced flow turns true after the first committed friend pull, or
 * when a stored sync marker is found. Request failures with stale codes trigger one friend refresh
 * before the error is rethrown.
 */
package im.app

import im.core.model.ApiException
import im.core.model.ImLog
import im.core.protocol.ServerConversation
import im.data.network.AcceptedFriendDto
import im.data.network.AppApi
import im.core.model.Friend
import im.core.model.TenantLink
import im.data.room.RoomImDatabase
import im.data.room.upsertTenantLinks
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 认证后好友 / 好友申请列表的拉取与本地刷新封装。
 *
 * - 拉取结果只写入本地数据库，本仓库不镜像好友数据。
 * - CancellationException 永不吞；业务错误以 ApiException 抛给调用方。
 *
 * @property db  共享 RoomImDatabase 实例
 * @property api AppApi 实例
 */
class FriendRepository(
	private val db: RoomImDatabase,
	internal val api: AppApi,
) {

	/** 串行化各类 refresh。 */
	private val refreshLock = Mutex()

	/**
	 * 好友列表至少成功拉取一次（或由 [loadSyncedFlag] 从本地恢复）后置 true。
	 */
	private val _synced = MutableStateFlow(false)
	val synced: StateFlow<Boolean> = _synced.asStateFlow()

	/**
	 * 初始化时恢复 synced：本地 kv 中已存在好友同步时间即视为已同步。
	 */
	suspend fun loadSyncedFlag() {
		// Any stored value counts, and this only ever raises the flag, never clears it.
		if (db.kv.get("friends_synced_at") != null) _synced.value = true
	}

	/**
	 * 持锁串行刷新好友列表与好友申请列表。
	 */
	suspend fun refreshAll() = refreshLock.withLock {
		// If the friend pull throws, the request pull is skipped.
		pullFriends()
		pullRequests()
	}

	/** 只刷新好友列表。 */
	suspend fun refreshFriends() = refreshLock.withLock {
		pullFriends()
	}

	/** 只刷新好友申请列表。 */
	suspend fun refreshRequests() = refreshLock.withLock {
		pullRequests()
	}

	/**
	 * 拉取跨企业互联关系并合并（upsert）写入本地好友表，不经过 db.transaction。
	 */
	suspend fun refreshTenantLinks() = refreshLock.withLock {
		val links = api.tenantLinks().map { TenantLink(it.linkId, it.tenantId, it.tenantName, it.tenantKind, it.direction, it.memberIds, it.updatedAt) }
		db.atomicWrite(RoomImDatabase.Table.FRIEND, null) { db.upsertTenantLinks(links) }
	}

	/** 好友列表刷新（如服务端报 3010 后）。 */
	suspend fun refresh() = refreshFriends()

	/** 向 [userId] 发好友申请，附招呼语 [message]。 */
	suspend fun request(userId: Long, message: String) {
		guarded { api.request(userId, message) }
		afterSuccess { refreshRequests() }
	}

	/** 通过好友申请 [requestId]，返回与对方的单聊会话。 */
	suspend fun accept(requestId: Long): ServerConversation = guarded {
		val dto = api.http.post("/friends/requests/$requestId/accept", null, AcceptedFriendDto.serializer(), true)
		afterSuccess { refreshRequests() }
		dto.conversation
	}

	/** 通过 [userId] 发来、还在待验证的好友申请；[message] 作为备注。 */
	suspend fun accept(userId: Long, message: String) {
		val request = db.friends.allRequests().lastOrNull { it.fromUserId == userId && it.status == 0 }
			?: throw ApiException(3016)
		accept(request.requestId)
		if (message.isNotBlank()) setRemark(userId, message.trim())
	}

	/** 拒绝好友申请 [requestId]。 */
	suspend fun reject(requestId: Long) = guarded { rejectFriend(requestId) }

	/** 删除好友 [userId]。 */
	suspend fun delete(userId: Long) = guarded { deleteFriend(userId) }

	/** 给好友 [userId] 设备注。 */
	suspend fun setRemark(userId: Long, remark: String) {
		guarded { api.setRemark(userId, remark) }
		afterSuccess { refreshFriends() }
	}

	/** 拉取好友列表，在事务中写入本地，成功后置 synced。 */
	private suspend fun pullFriends() {
		// The fetch happens before the transaction, so a failed call leaves the local rows and
		// synced unchanged.
		@Suppress("UNCHECKED_CAST")
		val friends = api.list() as List<Friend>
		db.friends.upsertFriends(friends)
		db.kv.put("friends_synced_at", System.currentTimeMillis().toString())
		_synced.value = true
	}

	/** 拉取好友申请列表并写入本地。 */
	private suspend fun pullRequests() {
		db.friends.replaceFriendRequests(api.requests())
	}

	/**
	 * 执行好友相关请求；遇到 [STALE_CODES] 中的错误码时先做一次一致性刷新
	 * （失败只记日志），再把原 ApiException 抛出。
	 *
	 * @param block 原始好友 / 好友申请请求
	 *
	 * @return block 的执行结果
	 */
	private suspend fun <T> guarded(block: suspend () -> T): T {
		return try {
			block()
		} catch (e: ApiException) {
			if (e.code in STALE_CODES) {
				// refreshFriends takes refreshLock, which is not reentrant, so guarded must not
				// run while that lock is held.
				afterSuccess { refreshFriends() }
			}
			throw e
		}
	}

	/**
	 * 执行刷新动作；失败只记录日志，CancellationException 原样上抛。
	 *
	 * @param refresh 刷新动作
	 */
	internal suspend fun afterSuccess(refresh: suspend () -> Unit) {
		try {
			refresh()
		} catch (e: CancellationException) {
			// Rethrown so that coroutine cancellation is never logged as a refresh failure.
			throw e
		} catch (e: Exception) {
			ImLog.sink.log('W', TAG, "refresh after friend operation failed", e)
		}
	}

	companion object {

		private const val TAG = "FriendRepository"

		/** 好友操作失败给用户看的文案。 */
		fun errorText(e: Exception): String = when ((e as? ApiException)?.code) {
			null -> "网络不可用，请稍后再试"
			1004 -> "操作太频繁，请稍后再试"
			3000 -> "用户不存在"
			3010, 3012 -> "对方还不是你的好友"
			3013 -> "你们已经是好友了"
			3014 -> "对方拒绝添加你为好友"
			3016 -> "这条申请已处理或已失效"
			3018 -> "你所在的部门或企业没有开放添加外部联系人"
			else -> "操作没有成功，请稍后再试"
		}

		/** 触发好友列表刷新的错误码。 */
		private val STALE_CODES = setOf(3010, 3011, 3012, 3013)
	}
}
