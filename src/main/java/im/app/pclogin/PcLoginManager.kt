/*
 * Tracks the signed-in PC session, the phone-mute flag and a pending QR login request as read-only
 * state flows, written by two background loops that start() launches on the given scope. Callers
 * post signals into conflated channels; signals sent before start() wait there, merged into one.
 * Mutating calls hit the server first, update local state at once, then post a refresh so the next
 * fetch reconciles it. Any fetch error is logged and leaves the previous values untouched.
 */
package im.app.pclogin

import im.core.model.DeviceKind
import im.core.model.ImLog
import im.core.model.LoginSession
import im.core.model.deviceKind
import im.core.presentation.QrPendingGate
import im.data.network.AuthApi
import im.data.network.QrLoginPending
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

// Holds the current PC login session, the phone-mute flag and the pending QR login request.
class PcLoginManager internal constructor(
    private val auth: AuthApi,
    private val scope: CoroutineScope,
) {
    private val _pc = MutableStateFlow<LoginSession?>(null)
    val pc: StateFlow<LoginSession?> = _pc.asStateFlow()
    private val _phoneMute = MutableStateFlow(false)
    val phoneMute: StateFlow<Boolean> = _phoneMute.asStateFlow()
    internal val _request = MutableStateFlow<QrLoginPending?>(null)
    val request: StateFlow<QrLoginPending?> = _request.asStateFlow()

    // When the session list was last fetched successfully.
    @Volatile
    private var lastOkAt: Long? = null

    // Conflated: signals sent while one is being handled coalesce into one.
    private val refreshes = Channel<Unit>(Channel.CONFLATED)
    internal val pendings = Channel<Unit>(Channel.CONFLATED)

    // Handles refresh signals and pending-QR signals, each one at a time.
    fun start() {
        scope.launch {
            for (ignored in refreshes) guarded("sessions") { fetchSessions() }
        }
        scope.launch {
            for (ignored in pendings) guarded("pending") {
                val p = auth.pendingLoginQr() ?: return@guarded
                // Checked and marked under the lock together, so a code is published only once.
                val fresh = synchronized(gate) {
                    // An empty code is never published. A new code is added, then entries are
                    // dropped via first() until at most 16 remain, so the set stays bounded.
                    p.code.isNotEmpty() && gate.seen.add(p.code).also {
                        if (it) while (gate.seen.size > 16) gate.seen.remove(gate.seen.first())
                    }
                }
                if (fresh) _request.value = p
            }
        }
    }

    // On failure the state is left alone and a later success reconciles it.
    private suspend fun fetchSessions() {
        val list = auth.sessionList()
        _pc.value = list.items.asSequence()
            .filter { it.deviceKind == DeviceKind.Pc }
            .maxWithOrNull(compareBy({ it.online }, { it.loginAt }))
        _phoneMute.value = list.phoneMute
        lastOkAt = System.currentTimeMillis()
    }

    private suspend fun guarded(name: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (ce: CancellationException) {
            // Rethrown so that scope cancellation stops the loops and withTimeoutOrNull's timeout
            // still turns into null instead of being logged.
            throw ce
        } catch (e: Exception) {
            // The previous state is left in place.
            ImLog.sink.log('W', "PcLogin", "$name failed: ${e.message}", null)
        }
    }

    suspend fun setPhoneMute(enabled: Boolean) {
        // If this throws, the local flag stays unchanged and no refresh is posted.
        auth.http.put(
            "/auth/phone-mute",
            buildJsonObject { put("enabled", enabled) },
            JsonElement.serializer(),
        )
        _phoneMute.value = enabled
        refresh()
    }

    suspend fun setAutoLogin(sessionId: Long, enabled: Boolean) {
        auth.http.put(
            "/auth/sessions/$sessionId/auto-login",
            buildJsonObject { put("enabled", enabled) },
            JsonElement.serializer(),
        )
        // Only the current PC session is updated locally.
        _pc.value?.takeIf { it.sessionId == sessionId }?.let { _pc.value = it.copy(autoLogin = enabled) }
        refresh() // reconcile with the server
    }

    // Refetches the session list when no fetch has succeeded yet or the last one is older than a
    // minute, waiting at most 3s; a slow or failed fetch leaves the last known state in place.
    suspend fun mutesNotifications(): Boolean {
        val expectedAt = lastOkAt
        val now = System.currentTimeMillis()
        // Null means no fetch has succeeded yet. With a last success at 0 and now at 61000, the
        // 61000 ms gap exceeds 60000, so a fetch runs.
        if (expectedAt == null || now - expectedAt > 60_000) {
            withTimeoutOrNull(3_000) { guarded("sessions for notify") { fetchSessions() } }
        }
        // Muting needs both the flag and a current PC session.
        return _phoneMute.value && _pc.value != null
    }

    suspend fun logout(sessionId: Long, confirmCode: String?) {
        auth.removeSession(sessionId, confirmCode)
        // Clear immediately rather than waiting for the refresh.
        if (_pc.value?.sessionId == sessionId) _pc.value = null
        refresh()
    }

    fun refresh() {
        // trySend never suspends here; repeated calls during a running fetch collapse into one
        // follow-up fetch.
        refreshes.trySend(Unit)
    }

    private companion object {
        /**
         * Kept in the companion, so every manager instance shares the same set of seen codes.
         */
        val gate = QrPendingGate()
    }
}
