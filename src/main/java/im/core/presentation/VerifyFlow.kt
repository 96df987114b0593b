/*
 * Runs step-up verification for sensitive operations. run first calls an operation without a
 * token; when that call fails with code 21003, run gets a proven verification id from verify and
 * calls the operation again with it. verify starts a server verification and then picks one step:
 * sign with a device key, enroll a key, reset the key, or check an SMS code or password. It loops
 * until one step yields an id. All UI goes through the single panel StateFlow and the shared
 * events channel; each panel takes a fresh id from nextId, and event loops ignore events that
 * carry another id.
 */
package im.core.presentation

import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.VerifyBegun
import im.core.model.VerifyOp
import im.core.model.VerifyProof
import im.data.network.AppApi
import java.io.IOException
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

class VerifyFlow(
    val api: AppApi,
    val device: Verify,
    val who: suspend () -> VerifyWho?,
    val toast: (String) -> Unit,
) {
    /**
     * Clock used as the start stamp of a cooldown.
     */
    val now: () -> Long = VerifyFlow1
    internal val _panel = MutableStateFlow<VerifyPanel?>(null)
    val panel: StateFlow<VerifyPanel?> = _panel.asStateFlow()
    /**
     * The channel is unlimited, so post never suspends or drops while the channel is open. Events
     * left from old panels stay queued until a loop reads and discards them.
     */
    internal val events = Channel<Event>(Channel.UNLIMITED)
    /**
     * Incremented before each panel is shown, so ids start at 1 and every panel gets a new one.
     */
    var nextId = 0

    /** 登记、重置本机密钥时向服务端取的凭据。 */
    private val tickets = EnrollTickets(api)

    fun post(event: Event) {
        events.trySend(event)
    }

    /**
     * Cancellation and VerifyAborted pass through unchanged. Any other exception is logged, turned
     * into a toast chosen by its code or type, and rethrown as VerifyAborted. The finally clears
     * the panel on every outcome, success included.
     */
    suspend fun guarded(action: suspend () -> String): String {
        try {
            return action()
        } catch (e: CancellationException) {
            throw e
        } catch (e: VerifyAborted) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "Verify", "verify failed: " + e.message, null)
            toast(
                when {
                    e is ApiException -> when (e.code) {
                        1004 -> "操作太频繁，请稍后再试"
                        1006 -> "网络不可用，请稍后再试"
                        2000 -> "密码不正确"
                        2007 -> "验证码不正确或已过期"
                        2009 -> "短信服务暂不可用"
                        2006 -> "尝试次数过多，请 15 分钟后再试"
                        2008 -> "操作太频繁，请稍后再试"
                        21000 -> "验证已失效，请重试"
                        21003 -> "验证已失效，请重试"
                        else -> "验证失败，请重试"
                    }
                    // This also covers the IOException that verify throws when who() returns null.
                    e is IOException -> "网络不可用，请稍后再试"
                    else -> "验证失败，请重试"
                },
            )
            throw VerifyAborted()
        } finally {
            _panel.value = null
        }
    }

    internal fun onPanelError(e: Exception) {
        // A 2008 code with a positive retryAfterSeconds only stores a cooldown and shows no toast.
        // If the panel is not a Prove panel, nothing is shown at all. For example, 60 seconds at
        // now() = 1,000,000 gives sentAt 1,000,000 and retryAfter 60.
        if (e is ApiException && e.code == 2008 && e.retryAfterSeconds > 0) {
            val panel = _panel.value as? VerifyPanel.Prove ?: return
            // Rate limited: let the panel show the cooldown.
            _panel.value = panel.copy(sentAt = now(), retryAfter = e.retryAfterSeconds)
            return
        }
        toast(
            when {
                e is ApiException -> when (e.code) {
                    1004 -> "操作太频繁，请稍后再试"
                    1006 -> "网络不可用，请稍后再试"
                    2000 -> "密码不正确"
                    2007 -> "验证码不正确或已过期"
                    2009 -> "短信服务暂不可用"
                    2006 -> "尝试次数过多，请 15 分钟后再试"
                    2008 -> "操作太频繁，请稍后再试"
                    21000 -> "验证已失效，请重试"
                    21003 -> "验证已失效，请重试"
                    else -> "验证失败，请重试"
                }
                e is IOException -> "网络不可用，请稍后再试"
                else -> "验证失败，请重试"
            },
        )
        // This runs after the toast has been shown. If toggling is not allowed, the panel is left
        // as it is.
        if (e is ApiException && e.code == 2009) {
            // SMS is unavailable: switch to the password where the panel allows it.
            val panel = _panel.value as? VerifyPanel.Prove
            if (panel != null) {
                _panel.value = if (panel.canToggle) panel.copy(usePassword = true) else panel
            }
        }
    }

    @Throws(VerifyAborted::class)
    suspend fun awaitEvent(id: Int): Event {
        // Consumes events from the shared channel and drops every one that is not an Ok or Cancel
        // for this id, so those events are lost to any other reader. A closed channel ends the
        // loop and aborts.
        for (e in events) {
            if (e.panelId == id && (e is Event.Ok || e is Event.Cancel)) return e
        }
        throw VerifyAborted()
    }

    /**
     * Shows a prove panel and runs its events through [ProveLoop]: [send] asks for a code and gives
     * the resend interval, [submit] takes the proof; an ApiException that [fatal] accepts ends the
     * panel with that error.
     */
    suspend fun prove(
        kind: VerifyPanel.Kind,
        who: VerifyWho,
        allowSms: Boolean,
        allowPassword: Boolean,
        send: suspend () -> Int,
        submit: suspend (VerifyProof) -> Unit,
        fatal: (Exception) -> Boolean = { it is ApiException && it.code == 21000 },
    ) {
        // The new id lets events left from earlier panels be skipped.
        val id = ++nextId
        _panel.value = VerifyPanel.Prove(id, kind, who.phone, allowSms, allowPassword, !allowSms, 0L, 0, false, false, false)
        coroutineScope {
            ProveLoop(this@VerifyFlow, id, fatal, {
                val retryAfter = send()
                (_panel.value as? VerifyPanel.Prove)?.takeIf { it.id == id }?.let {
                    _panel.value = it.copy(sent = true, sentAt = now(), retryAfter = retryAfter)
                }
            }, submit).run(this)
        }
        // Marks the panel done, then waits up to 1000 ms for Ok or Cancel from this panel. Either
        // way, the panel is cleared afterwards.
        val panel = _panel.value as? VerifyPanel.Prove
        if (panel != null) {
            _panel.value = panel.copy(closing = true)
        }
        // Keep the finished panel up briefly unless the user dismisses it.
        withTimeoutOrNull(1000) {
            awaitEvent(id)
        }
        _panel.value = null
    }

    /**
     * Only code 21003 starts verification; any other ApiException propagates. Trace: block(null)
     * fails with 21003, then verify runs; block(token) fails with 21003 again, then verify runs a
     * second time; a third 21003 shows a toast and aborts. That is at most two verifications and
     * three calls of block.
     */
    suspend fun <T> run(op: VerifyOp, block: suspend (String?) -> T): T {
        try {
            return block(null)
        } catch (e: ApiException) {
            if (e.code != 21003) throw e
        }
        var token = guarded { verify(op) }
        var retry = true
        while (true) {
            try {
                return block(token)
            } catch (e: ApiException) {
                if (e.code != 21003) throw e
                if (!retry) {
                    toast("验证已失效，请重试")
                    throw VerifyAborted()
                }
                retry = false
                token = guarded { verify(op) }
            }
        }
    }

    private suspend fun verify(op: VerifyOp): String {
        val who = this.who() ?: throw IOException("account id unknown")
        var enrolled = false
        var reset = false
        var skipLocalKey = false
        // Every pass creates and begins a new server verification. After an enroll, a reset or a
        // rejected key, the next step is chosen from fresh server state.
        while (true) {
            val verifyId = api.create(op)
            val begun = api.begin(verifyId)
            // After the key was rejected or gone, and while no key has been enrolled in this call,
            // the local id is blank. It can then never equal a non-empty server keyId, so the step
            // cannot be SIGN.
            val localKeyId = if (skipLocalKey && !enrolled) "" else device.keyId(who.accountId)
            val deviceSecure = device.keyguard.isDeviceSecure
            // Choose how to prove this operation on this device.
            val step = if (deviceSecure) {
                if (begun.keyId.isNotEmpty() && begun.keyId == localKeyId) VerifyStep.SIGN else VerifyStep.ENROLL
            } else if (begun.keyId.isNotEmpty()) {
                if (begun.level == "view") VerifyStep.RESET else VerifyStep.NEED_LOCK
            } else if (begun.sms || begun.password) {
                VerifyStep.CHECK
            } else {
                VerifyStep.NEED_LOCK
            }
            when (step) {
                VerifyStep.SIGN -> {
                    // At level "act", the user confirms the title and detail before signing. This
                    // is skipped right after enrolling.
                    if (!enrolled && begun.level == "act") {
                        confirmPanel(begun)
                    }
                    // Newline-joined fields tie the signature to this verification id, its nonce,
                    // the account, user and device, the level and the operation hash.
                    val payload = listOf(
                        "XKT-VERIFY-1",
                        verifyId,
                        begun.nonce,
                        who.accountId.toString(),
                        who.userId.toString(),
                        who.deviceId,
                        begun.level,
                        begun.opHash,
                    ).joinToString("\n")
                    val sign = device.sign(who.accountId, payload, begun.title, begun.detail, enrolled)
                    // On a 21002 rejection before enrolling, the code falls through to
                    // skipLocalKey and loops. After enrolling, the rejection is rethrown.
                    if (sign is VerifySign.Ok) {
                        try {
                            api.confirmDevice(verifyId, begun.keyId, Base64.getEncoder().encodeToString(sign.signature))
                            return verifyId
                        } catch (e: ApiException) {
                            // The server rejected the key: start over without the local key.
                            if (e.code != 21002 || enrolled) throw e
                        }
                    } else if (sign != VerifySign.KeyGone) {
                        stop(sign)
                    } else if (enrolled) {
                        throw IllegalStateException("verify key unusable right after enroll")
                    }
                    skipLocalKey = true
                }
                VerifyStep.ENROLL -> {
                    // A second ENROLL within one call throws, so the loop cannot enroll forever.
                    if (enrolled) throw IllegalStateException("verify key unusable right after enroll")
                    enroll(who)
                    enrolled = true
                }
                VerifyStep.RESET -> {
                    // A second RESET within one call throws. After a reset, the loop begins again
                    // to see the new key state.
                    if (reset) throw IllegalStateException("verify key unusable right after enroll")
                    prove(
                        VerifyPanel.Kind.DISABLE, who, true, true,
                        send = { sendSmsCode(tickets) },
                        submit = { proof -> resetWithProof(tickets, proof) },
                    )
                    reset = true
                }
                VerifyStep.CHECK -> {
                    prove(
                        VerifyPanel.Kind.LOGIN, who, begun.sms, begun.password,
                        send = { api.sendSms(verifyId) },
                        submit = Check4(this, verifyId),
                    )
                    // A check proven through the panel makes this verification id the token.
                    return verifyId
                }
                VerifyStep.NEED_LOCK -> {
                    // Whatever event arrives for this panel, the verification aborts.
                    val id = ++nextId
                    _panel.value = VerifyPanel.NeedLock(id)
                    awaitEvent(id)
                    throw VerifyAborted()
                }
            }
        }
    }

    @Throws(VerifyAborted::class)
    suspend fun confirmPanel(begun: VerifyBegun) {
        val id = ++nextId
        _panel.value = VerifyPanel.Confirm(id, begun.title, begun.detail)
        // Anything but Ok aborts. The panel is then left for guarded's finally to clear.
        if (awaitEvent(id) !is Event.Ok) throw VerifyAborted()
        _panel.value = null
    }

    /**
     * Makes a new key, proves the user by SMS or password, and sends the key with the input. done
     * becomes true only when enrollKey returns.
     */
    suspend fun enroll(who: VerifyWho) {
        val key = device.newKey(who.accountId)
        val committed = Ref.BooleanRef()
        try {
            prove(
                VerifyPanel.Kind.ENROLL, who, true, true,
                send = { sendSmsCode(tickets) },
                submit = Enroll4(tickets, key, who, this, committed),
            )
        } finally {
            // Drop the new key unless the server accepted it.
            if (!committed.element) withContext(NonCancellable) {
                // NonCancellable lets the delete finish even when the coroutine is being
                // cancelled.
                EnrollDiscard(key).run()
            }
        }
    }

    @Throws(VerifyAborted::class)
    fun stop(sign: VerifySign): Nothing {
        if (sign != VerifySign.Cancelled) {
            if (sign == VerifySign.LockedOut) {
                toast("验证失败次数过多，请稍后再试")
            } else {
                toast("验证失败，请重试")
            }
        }
        throw VerifyAborted()
    }

    /** A UI or flow event for the panel whose id is [panelId]. */
    sealed interface Event {

        val panelId: Int

        data class Cancel(
            override val panelId: Int,
        ) : Event

        /**
         * Confirms a panel. On a prove panel it carries the entered password or code; without either
         * it closes the panel.
         */
        data class Ok(
            val id: Int,
            val password: String? = null,
            val code: String? = null,
        ) : Event {
            override val panelId: Int get() = id
        }

        data class Send(
            override val panelId: Int,
        ) : Event

        data class Toggle(
            override val panelId: Int,
        ) : Event

        data class Submit(
            override val panelId: Int,

            val value: String,
        ) : Event

        data class Failed(
            override val panelId: Int,

            val error: Exception,
        ) : Event
    }

    class EnrollTicket(
        val id: String,
        val nonce: String,
    ) {
        /**
         * 针对验证本机的签名
         */
        var signature: String? = null
    }
}
