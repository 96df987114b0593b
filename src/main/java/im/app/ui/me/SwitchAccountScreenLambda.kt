package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.AppGraph
import im.app.switchAccount
import im.core.presentation.DeviceAccountRow
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

// k == 0: confirm removal of the account; otherwise: tap on an account row (relogin or switch)
@Suppress("UNCHECKED_CAST")
internal class SwitchAccountScreenLambda(private val f0: MutableState<*>, private val f1: AppGraph, private val f2: DeviceAccountRow, private val f3: kotlinx.coroutines.CoroutineScope, private val f4: MutableState<Boolean>, private val k: Int) : () -> Unit { override fun invoke() { when (k) { 0 -> { (f0 as MutableState<Any?>).value = null; busyRun(f3, f4) { if (f1.sessions.cached?.accountId != f2.accountId) f1.appScope.launch { f1.others.remove(f2.accountId) }.join() } } else -> if (!(f0.value as Boolean) && !f2.current) if (f2.needsLogin) busyRun(f3, f4) { f1.startAddAccount(f2.accountId) } else busyRun(f3, f4) { f1.appScope.async { f1.switchAccount(f2.accountId) }.await() } } } }
