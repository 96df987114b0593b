/*
 * Runs a paged sync check over cid chunks and feeds each response to handleSyncResp, with
 * _refreshing held true until it returns or throws.
 */
package im.core.sync

import im.core.protocol.SyncResp

import im.core.protocol.SyncCheckReq

import im.core.protocol.ConvSyncedSeq

/** 发 syncCheck，逐页处理；全部跑完且 onlyCid 为空时才通知 syncCheckDoneListeners，中途无响应或出错则不通知 */
suspend fun SyncEngine.syncCheck(chunks: List<List<ConvSyncedSeq>>, onlyCid: Long?, version: Long) {
    _refreshing.value = true
    try {
        for ((i, chunk) in chunks.withIndex()) {
            // Only the first page sends the caller's version, so three chunks send version, -1,
            // -1.
            val req = SyncCheckReq(convVersion = if (i == 0) version else -1, convs = chunk)
            val resp = requestSyncCheck(req) ?: return   // 无响应：中断，不通知监听
            handleSyncResp(resp, applyConvs = i == 0)
        }
        if (onlyCid == null) syncCheckDoneListeners.forEach { it() }
    } finally {
        _refreshing.value = false
    }
}

internal suspend fun syncConversations(
    resp: SyncResp,
    engine: SyncEngine,
    changed: ArrayList<Long>,
) {
    for (serverConv in resp.changedConvs) {
        // A cid is added only when applyServerConversation returns true, so the caller's list
        // holds only conversations that changed locally.
        if (engine.applyServerConversation(serverConv)) changed.add(serverConv.cid)
    }

    val previousConvVersion = engine.db.kv.get("conv_version")?.toLongOrNull() ?: 0L
    // The stored version never moves backwards. A missing or unparsable value counts as 0. For
    // example, with 12 stored and 10 in the response, 12 is kept.
    if (resp.convVersion >= previousConvVersion) {
        engine.db.kv.put("conv_version", resp.convVersion.toString())
    }
}
