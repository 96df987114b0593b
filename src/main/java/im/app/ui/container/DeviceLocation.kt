/*
 * Looks up one device location in two stages: current keeps only the GPS and network providers
 * that report enabled, waits for firstFix under a timeout, and otherwise falls back to cached
 * fixes. firstFix registers one request per provider on a shared listener list. Whichever fix
 * arrives first unregisters every listener and resumes the coroutine; later fixes are ignored.
 */
package im.app.ui.container

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Obtains a best-effort device location from the enabled GPS and network providers. Waits up to
 * the given timeout for a fresh fix, then falls back to the newest last-known fix that is at most
 * two minutes old.
 */
object DeviceLocation {

    suspend fun current(
        context: Context,
        timeoutMs: Long,
    ): Location? {
        // With no LocationManager service, current returns null before any provider is queried.
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        // If isProviderEnabled throws, that provider is treated as disabled rather than failing
        // the lookup.
        val providers =
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) return null
        // On timeout, withTimeoutOrNull cancels firstFix, which runs its cancellation cleanup, and
        // returns null so the cached-fix fallback runs.
        val fresh = withTimeoutOrNull(timeoutMs) { firstFix(lm, providers) }
        if (fresh != null) return fresh
        // Example: now = 1,000,000 ms gives cutoff 880,000, so a cached fix with time 870,000 is
        // discarded.
        val cutoff = System.currentTimeMillis() - 120_000L
        return providers
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { it.time >= cutoff }
            .maxByOrNull { it.time }
    }

    private suspend fun firstFix(lm: LocationManager, providers: List<String>): Location? =
        suspendCancellableCoroutine { cont ->
            val listeners = ArrayList<LocationListener>()
            val signal = CancellationSignal()
            // Stops all pending requests and resumes with the first fix that arrives.
            fun done(loc: Location) {
                // Unregistering all listeners stops the other providers from delivering further
                // updates after one has won.
                listeners.forEach { runCatching { lm.removeUpdates(it) } }
                listeners.clear()
                signal.cancel()
                // A second provider can call done after the coroutine has resumed or been
                // cancelled; without this guard, resuming twice would throw.
                if (cont.isActive) cont.resume(loc)
            }
            for (p in providers) {
                val l =
                    object : LocationListener {
                        override fun onLocationChanged(location: Location) = done(location)

                        override fun onProviderEnabled(provider: String) = Unit

                        override fun onProviderDisabled(provider: String) = Unit

                        override fun onStatusChanged(s: String?, i: Int, b: Bundle?) = Unit
                    }
                listeners.add(l)
                runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Runs the callback directly on the delivering thread.
                        val executor = Executor { runnable -> runnable.run() }
                        // A null result is ignored so that another provider can still supply the
                        // fix.
                        lm.getCurrentLocation(p, signal, executor) { loc: Location? ->
                            if (loc != null) done(loc)
                        }
                    } else {
                        // A minimum time of 0 and a minimum distance of 0 deliver every update on
                        // the main looper until done removes the listener.
                        @Suppress("DEPRECATION")
                        lm.requestLocationUpdates(p, 0L, 0f, l, Looper.getMainLooper())
                    }
                }
            }
            // When the timeout cancels the coroutine, listeners still registered are removed here.
            cont.invokeOnCancellation {
                listeners.forEach { runCatching { lm.removeUpdates(it) } }
                signal.cancel()
            }
        }
}
