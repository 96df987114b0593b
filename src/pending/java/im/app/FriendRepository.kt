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
import im.data.network.AppApi
import im.data.room.RoomImDatabase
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
	private val api: AppApi,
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
		db.friends.upsertFriends(api.tenantLinks())
	}

	/** 拉取好友列表，在事务中写入本地，成功后置 synced。 */
	private suspend fun pullFriends() {
		// The fetch happens before the transaction, so a failed call leaves the local rows and
		// synced unchanged.
		val friends = api.list()
		db.transaction {
			db.replaceFriendSnapshot(friends)
		}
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
	private suspend fun afterSuccess(refresh: suspend () -> Unit) {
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

		/** 触发好友列表刷新的错误码。 */
		private val STALE_CODES = setOf(3010, 3011, 3012, 3013)
	}
}
