/*
 * Runs the receiving side that shows a code: opens a MigrateHost, packs its code into an imqr link
 * published as ShowingCode with its expiry, then suspends until a peer connects and hands that
 * connection to receive.
 */
package im.app.migrate

import im.app.AccountSession
import im.core.sync.migrate.MigrateHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Base64

/**
 * 生成并展示迁移码，等待对端连入后接收数据。
 */
suspend fun MigrateController.startDisplay(scope: CoroutineScope, account: AccountSession, hosts: List<String>) {
    val identity = identity(account.userId, account.db)
    val displayHost = MigrateHost(scope, identity, hosts).also { host = it }
    val code = displayHost.code
    // 迁移码内容：JSON → UTF-8 → URL 安全 Base64（无填充）
    val json = buildJsonObject {
        put("v", code.v)
        put("hosts", buildJsonArray { for (h in code.hosts) add(JsonPrimitive(h)) })
        put("port", code.port)
        // The key bytes are Base64-encoded on their own before the whole JSON is encoded again;
        // without padding, 32 bytes become 43 characters instead of 44.
        put("key", Base64.getUrlEncoder().withoutPadding().encodeToString(code.key))
        put("uid", code.uid)
        put("srv", code.srv)
        put("role", code.role.wire)
        put("name", code.name)
        put("exp", code.exp)
    }
    val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray(Charsets.UTF_8))
    _state.value = MigrateController.State.ShowingCode("imqr://migrate/".plus(payload), displayHost.code.exp)
    val connection = displayHost.awaitPeer()
    receive(connection, account)
}
