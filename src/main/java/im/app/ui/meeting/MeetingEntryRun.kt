/*
 * The meeting entry's guarded steps for pages that hold the entry's states themselves: the run of
 * a join request (not during a call, one at a time) and the microphone check before a join.
 */
package im.app.ui.meeting

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import im.app.AccountSession
import im.app.ui.components.Toasts
import kotlinx.coroutines.launch

/**
 * Refuses while busy or during an active call, with a toast asking to end the call first;
 * otherwise marks busy and runs runMeetingRequest on the account's scope, casting the untyped
 * arguments back to their types.
 */
@Suppress("UNCHECKED_CAST")
fun rememberMeetingEntryRun(
    account: AccountSession,
    inOther: MutableState<*>,
    context: Context,
    done: State<*>,
    busy: MutableState<*>,
    block: Function2<*, *, *>,
    onCode: Function1<*, *>,
    droppedId: Long = 0L,
) {
    // The check compares with true, so a null or non-Boolean busy value counts as idle.
    if (busy.value == true) return
    if (account.calls.active) {
        Toasts.show("你正在通话中，请先结束通话")
        return
    }
    val running = busy as MutableState<Boolean>
    // Busy is set before the launch, so a second call made before the request finishes returns at
    // the first check.
    running.value = true
    account.scope.launch {
        runMeetingRequest(
            block as suspend (Boolean) -> Unit, false, droppedId, onCode as (Int) -> Boolean, account, context,
            done as State<(Boolean) -> Unit>, inOther as MutableState<Triple<Any?, Any?, Any?>?>, running,
        )
    }
}

/**
 * Same busy and in-call guards; then joins at once if RECORD_AUDIO is granted, else raises pending
 * and asks for the permission, and this function does not join after asking.
 */
fun rememberMeetingEntryGuarded(
    account: AccountSession,
    busy: MutableState<Boolean>,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    pending: MutableState<Boolean>,
    join: () -> Unit,
) {
    if (busy.value) return
    if (account.calls.active) {
        Toasts.show("你正在通话中，请先结束通话")
        return
    }
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        join()
    } else {
        pending.value = true
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
