package im.app.ui.location

import kotlinx.coroutines.CoroutineScope

/* Runs the overlay's gate callback once when the effect starts. */
internal fun LocationViewOverlayGate(gate: () -> Unit): suspend CoroutineScope.() -> Unit = { gate() }
