/*
 * Packs three unrelated actions into one () -> Unit object. Each constructor stores its arguments
 * in the untyped slots s0–s10 and fixes kind. invoke switches on kind, casts the slots back and
 * runs the action: kind 0 confirms a QR login, kind 1 runs SyncRespBlock's verified deactivation
 * through deactivateScreenLaunchBusy, and any other kind runs the meeting entry's attempt with
 * MeetingCreateAction. The slot layout differs per constructor, so a slot may only be cast as the
 * branch for the kind that filled it.
 */
package im.app.ui.scan

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import im.app.AccountSession
import im.app.AppGraph
import im.app.ui.meeting.MeetingEntry
import im.app.ui.meeting.MeetingCreateAction
import im.core.presentation.VerifyFlow
import im.app.ui.me.deactivateScreenLaunchBusy
import im.core.sync.SyncRespBlock
import im.core.sync.deactivate
import im.data.network.AuthApi
import im.data.network.QrLoginDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Each constructor captures the values of one action; kind selects which one runs.
internal class QrLoginActions : () -> Unit {
    /**
     * Kind 0 layout: gate s0, scope s1, busy s2, error s3, retryable s4, api s5, code s6, onBack
     * s7, errorText s8, device s9, autoLogin s10; changing a slot here means changing its cast in
     * invoke.
     */
    constructor(
        gate: ScanLeaveGate,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        error: MutableState<String?>,
        retryable: MutableState<Boolean>,
        api: AuthApi,
        code: String,
        onBack: () -> Unit,
        errorText: (Int) -> String,
        device: MutableState<QrLoginDevice?>,
        autoLogin: MutableState<Boolean>,
    ) {
        kind = 0
        s0 = gate
        s1 = scope
        s2 = busy
        s3 = error
        s4 = retryable
        s5 = api
        s6 = code
        s7 = onBack
        s8 = errorText
        s9 = device
        s10 = autoLogin
    }

    /**
     * Kind 1 reuses the slots in another order, for example input in s2 and flow in s0, so s0 is
     * not a gate here.
     */
    constructor(
        input: MutableState<String?>,
        flow: VerifyFlow,
        graph: AppGraph,
        resultState: MutableState<Any?>,
        countState: MutableIntState,
        scope: CoroutineScope,
        busy: MutableState<Any?>,
        timeout: MutableState<Any?>,
        timeoutClearToken: String,
        released: MutableLongState,
        credential: MutableIntState,
    ) {
        kind = 1
        s2 = input
        s0 = flow
        s10 = graph
        s3 = resultState
        s5 = countState
        s1 = scope
        s4 = busy
        s9 = timeout
        s6 = timeoutClearToken
        s7 = released
        s8 = credential
    }

    /**
     * Kind 2 puts the entry in s0, context in s8 and the texts in s6 and s5; invoke passes them to
     * MeetingCreateAction in parameter order.
     */
    constructor(
        entry: MeetingEntry,
        session: AccountSession,
        text: String,
        secondText: String,
        onDone: () -> Unit,
        state: MutableState<Any?>,
        secondState: MutableState<Any?>,
        thirdState: MutableState<Any?>,
        fourthState: MutableState<Any?>,
        fifthState: MutableState<Any?>,
        context: Context,
    ) {
        kind = 2
        s0 = entry
        s1 = session
        s6 = text
        s5 = secondText
        s7 = onDone
        s2 = state
        s3 = secondState
        s4 = thirdState
        s9 = fourthState
        s10 = fifthState
        s8 = context
    }

    /**
     * Only assigned in the constructors; any value other than 0 or 1 runs the meeting branch.
     */
    private var kind: Int
    /**
     * Slots a constructor does not fill stay null.
     */
    private var s0: Any? = null
    private var s1: Any? = null
    private var s2: Any? = null
    private var s3: Any? = null
    private var s4: Any? = null
    private var s5: Any? = null
    private var s6: Any? = null
    private var s7: Any? = null
    private var s8: Any? = null
    private var s9: Any? = null
    private var s10: Any? = null

    override fun invoke() {
        when (kind) {
            0 -> {
                val busy = s2 as MutableState<Boolean>
                // A set busy flag turns repeated taps into no-ops while a confirm request is in
                // flight; confirmLogin clears it in its finally block.
                if (!busy.value) {
                    val error = s3 as MutableState<String?>
                    // The old error and retry flag are cleared before busy is set, so no stale
                    // message shows during the new attempt.
                    error.value = null
                    val retryable = s4 as MutableState<Boolean>
                    retryable.value = false
                    busy.value = true
                    val gate = s0 as ScanLeaveGate
                    // confirming is set synchronously, before the coroutine starts, so a leave or
                    // a late scan result in the meantime won't send a cancel for a code being
                    // confirmed.
                    gate.confirming = true
                    val code = s6 as String
                    val device = s9 as MutableState<QrLoginDevice?>
                    val autoLogin = s10 as MutableState<Boolean>
                    val api = s5 as AuthApi
                    val onBack = s7 as () -> Unit
                    val errorText = s8 as (Int) -> String
                    (s1 as CoroutineScope).launch {
                        confirmLogin(api, code, gate, onBack, errorText, device, autoLogin, error, retryable, busy)
                    }
                }
            }
            1 -> {
                val value = (s2 as MutableState<String?>).value
                // Nothing runs while the input is null; the value read here is the one handed to
                // the deactivation, even if the input changes later.
                if (value != null) {
                    val graph = s10 as AppGraph
                    val resultState = s3 as MutableState<Any?>
                    val countState = s5 as MutableIntState
                    val flow = s0 as VerifyFlow
                    deactivateScreenLaunchBusy(
                        s1 as CoroutineScope,
                        s4 as MutableState<Any?>,
                        s9 as MutableState<Any?>,
                        s6 as String,
                        s7 as MutableLongState,
                        s8 as MutableIntState,
                    ) {
                        SyncRespBlock().deactivate(flow, value, graph, resultState as MutableState<String?>, countState)
                    }
                }
            }
            else -> {
                // attempt receives no dropped meeting id and the create step;
                // MeetingCreateAction runs only if attempt calls that lambda.
                val attempt = (s0 as MeetingEntry).attempt
                val session = s1 as AccountSession
                val text = s6 as String
                val fifthState = s10 as MutableState<Any?>
                val context = s8 as Context
                val secondText = s5 as String
                val onDone = s7 as () -> Unit
                val state = s2 as MutableState<Any?>
                val secondState = s3 as MutableState<Any?>
                val thirdState = s4 as MutableState<Any?>
                val fourthState = s9 as MutableState<Any?>
                val create: suspend (Boolean) -> Unit = { replace ->
                        MeetingCreateAction(
                            session,
                            text,
                            secondText,
                            onDone,
                            state as MutableState<String>,
                            secondState as MutableState<List<Long>>,
                            thirdState as MutableState<Boolean>,
                            fourthState as MutableState<Boolean>,
                            fifthState as MutableState<Boolean>,
                            context,
                        ).run(replace)
                    }
                attempt(0L, create as (Boolean, kotlin.coroutines.Continuation<in Unit>) -> Any)
            }
        }
    }
}
