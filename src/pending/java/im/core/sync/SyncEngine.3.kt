/*
 * Applies sync-check results to the local Room database and works out which conversations need
 * catching up. requestSyncCheck sends SYNC_CHECK over the connection with a 15-second timeout and
 * returns null to skip the round. handleSyncResp merges changed conversations in one transaction,
 * then merges each gap in its own transaction, and queues pulls for member conversations whose
 * synced seq trails the remote max. leaveLocally builds a left copy of a conversation and writes
 * nothing to the database.
 */
package im.core.sync

import im.core.model.ApiException
import im.core.model.Conversation
import im.core.model.ImLog
import im.core.network.ImConnection
import im.core.protocol.SyncCheckReq
import im.core.protocol.SyncResp
import im.core.protocol.dataAs
import im.core.protocol.encodeJson
import im.data.room.RoomImDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class SyncEngine(
    val connection: ImConnection,
    val db: RoomImDatabase,
) {
    /**
     * 落库一份 [SyncResp]：[applyConvs] 为真且 convVersion >= 0 时先在事务里应用 changed_convs，
     * 再逐个应用 gaps，最后把需要补拉的会话去重后入队。
     */
    private suspend fun handleSyncResp(resp: SyncResp, applyConvs: Boolean) {
        // Both the changed-conversation merge and the gap loop feed this list, so a cid can appear
        // twice until distinct() at the end.
        val pulls = ArrayList<Long>()
        if (applyConvs && resp.convVersion >= 0L) {
            try {
                // pulls is passed in so the merge can add cids to it.
                db.transaction { mergeChangedConvs(resp, pulls) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('E', "SyncEngine", "apply changed_convs failed", e)
                // On failure the signals are still flushed, but all gaps are skipped and no pulls
                // are queued.
                flushSignals()
                return
            }
            flushSignals()
        }
        for (gap in resp.gaps) {
            try {
                // A gap such as from 120, to 100 is not merged; it goes to serverBehind and queues
                // no pull.
                if (gap.from > gap.to) {
                    serverBehind(gap.cid, gap.to)
                    continue
                }
                val conv: Conversation? = db.transaction { mergeGap(gap) }
                if (conv == null || !conv.isMember) continue
                // 本地已同步位置落后于远端，需要补拉
                if (conv.syncedSeq < conv.remoteMaxSeq) pulls.add(conv.cid)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failing gap is only logged, and the loop moves on to the next one.
                ImLog.sink.log('E', "SyncEngine", "apply gap cid=${gap.cid} failed", e)
            }
        }
        enqueuePulls(pulls.distinct())
    }

    /**
     * 发一次 SYNC_CHECK 并解析为 [SyncResp]。返 null 表示放弃本轮。
     *
     * 首次请求收到 code 1004 时等待 1 秒后重试一次；其余错误直接放弃本轮。
     */
    private suspend fun requestSyncCheck(req: SyncCheckReq): SyncResp? {
        for (attempt in 0..1) {
            try {
                return connection.request("SYNC_CHECK", encodeJson(SyncCheckReq.serializer(), req), 15000L, true).dataAs(SyncResp.serializer())
            } catch (e: ApiException) {
                // Example: 1004 on attempt 0 waits one second and retries; a second 1004 on
                // attempt 1 falls through to log and return null.
                if (e.code == 1004 && attempt == 0) {
                    // 首次遇 1004：等 1 秒后重试一次
                    delay(1000L)
                    continue
                }
                ImLog.sink.log('W', "SyncEngine", "SYNC_CHECK failed", e)
                return null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ImLog.sink.log('W', "SyncEngine", "SYNC_CHECK failed", e)
                return null
            }
        }
        return null
    }

    /** 本地标记退出会话：isMember 置为 false；非成员原样返回 */
    private fun leaveLocally(conv: Conversation): Conversation {
        // A conversation that is not a member comes back as the same instance with its fields
        // unchanged.
        if (!conv.isMember) return conv
        return conv.copy(
            left = true,
            isMember = false,
        )
    }
}
