/*
 * Runs one local location share at a time. Join locates once and registers the share with the
 * server. It then starts an AMap streaming client and a one-second ticker, and both feed
 * maybeReport, which throttles uploads. State lives in three StateFlows (the active share, the
 * per-cid board and the map-open flag) plus plain fields changed on the main thread. An epoch
 * counter, bumped on every start and stop, lets in-flight report and verify coroutines discard
 * results from a share that has since ended. stopLocal is the single teardown path.
 */
package im.app.locshare

import android.content.Context
import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import im.app.glue.ServiceGlue
import im.app.ui.components.Toasts
import im.app.ui.location.Amap
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import im.core.presentation.LocationSharePacer
import im.core.protocol.LocationShare
import im.data.network.AppApi
import im.data.network.LocationShareApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the local capture loop for a single active location share.
 */
class LocationShareManager(
    private val context: Context,
    internal val selfId: Long,
    private val api: AppApi,
) {
    /**
     * Server leaves run in this separate scope so they continue after the caller is cancelled;
     * SupervisorJob keeps one failed leave from cancelling the others.
     */
    private val detached = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Ticker, report and verify coroutines run here on the main thread, so they don't race with
     * join's main-thread section over the plain fields below.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The share is held with its positions stripped; other members' fixes are in positions, and me
     * is our own latest fix or null before one arrives.
     */
    data class Active(
        val share: LocationShare,
        val positions: Map<Long, LocationSharePacer.Fix>,
        val me: LocationSharePacer.Fix?,
    )

    /** Thrown by [join] when no location fix could be obtained. */
    class LocateFailed(reason: String) : Exception(reason)

    internal val _active = MutableStateFlow<Active?>(null)
    val active: StateFlow<Active?> = _active.asStateFlow()

    /** Active share per cid. */
    internal val _board = MutableStateFlow<Map<Long, LocationShare>>(emptyMap())
    /**
     * Ended shares never sit here, because putBoard removes the key instead of storing them.
     */
    val board: StateFlow<Map<Long, LocationShare>> = _board.asStateFlow()

    /** Whether the map overlay is open. */
    internal val _mapOpen = MutableStateFlow(false)
    val mapOpen: StateFlow<Boolean> = _mapOpen.asStateFlow()

    /**
     * Non-null only while streaming; stopLocal clears it before stopping the client, so a second
     * stop does nothing.
     */
    private var locator: AMapLocationClient? = null
    private var ticker: Job? = null
    /**
     * The last uploaded fix and its wall-clock time; maybeReport measures elapsed time and
     * distance against these.
     */
    private var lastSent: LocationSharePacer.Fix? = null
    private var lastSentAt: Long = 0
    /**
     * Keeps at most one report request in flight; cleared in the report's finally only if the
     * epoch is unchanged, and reset by stopLocal.
     */
    private var reporting = false
    private var epoch = 0 // bumped on each start/stop; in-flight requests compare it so a stopped share's responses can't write state
    private var lastLeave: Job? = null // the latest server leave; logout awaits it via [leaveBeforeLogout]
    private var servicePending = false // service start deferred until the app is foreground
    internal var watching = false // foreground observer registered

    /**
     * Starts sharing in [cid]: locates once, asks the server to join, then starts capture, the reporting
     * ticker and the foreground service, and opens the map. [flag] is passed through to the request body.
     */
    suspend fun join(cid: Long, flag: Boolean) {
        // Already sharing here: just reopen the map.
        if (_active.value?.share?.cid == cid) { openMap(); return }
        // Locate once before committing; without a fix nothing starts.
        val seed = locate() ?: throw LocateFailed("locate failed")
        // The network call runs in the caller's context; only the state changes below move to the
        // main thread.
        val created: LocationShare = api.http.post(
            "/conversations/$cid/location-share",
            AppApi.body(LocationShareApi.Fix(seed.latitude, seed.longitude, seed.accuracy, seed.heading), flag),
            LocationShare.serializer(),
            true,
        )
        withContext(Dispatchers.Main) {
            // A share that comes back ended can't be joined.
            if (created.status == 2) throw ApiException(16000)
            // Only one local share at a time: tear down any previous one.
            _active.value?.let { stopLocal(null); leaveRemote(it.share.shareId) }
            // Bumped after any stopLocal so responses captured under the previous share's epoch
            // are ignored.
            epoch++
            lastSent = seed
            lastSentAt = System.currentTimeMillis()
            // Other members' fixes come from the create response; the seed doubles as our own
            // first fix, so the throttle has a baseline to compare against.
            _active.value = Active(created.copy(positions = null), CardUi.replace(emptyMap(), created.positions ?: emptyList()), seed)
            putBoard(created.cid, created)

            // Start continuous capture.
            if (locator == null) {
                // Apply the stored AMap privacy consent before creating the client.
                if (!Amap.initialized
                    && context.getSharedPreferences("amap", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false)) {
                    // Consent is applied to the maps, location and search SDKs together and is
                    // skipped once Amap.initialized is set. Without the stored agreement, creating
                    // the client below is still attempted.
                    val appContext = context.applicationContext
                    MapsInitializer.updatePrivacyShow(appContext, true, true)
                    MapsInitializer.updatePrivacyAgree(appContext, true)
                    AMapLocationClient.updatePrivacyShow(appContext, true, true)
                    AMapLocationClient.updatePrivacyAgree(appContext, true)
                    ServiceSettings.updatePrivacyShow(appContext, true, true)
                    ServiceSettings.updatePrivacyAgree(appContext, true)
                    Amap.initialized = true
                }
                // A construction failure is logged and leaves locator null, so the share runs
                // without streaming and a later join tries again.
                val locClient = try { AMapLocationClient(context.applicationContext) } catch (t: Exception) {
                    ImLog.w("LocationShare", "location client init failed", t); null
                }
                if (locClient != null) {
                    // Continuous high-accuracy fixes every 2000 ms without address lookup, which
                    // matches the 2 s minimum gap in maybeReport.
                    locClient.setLocationOption(AMapLocationClientOption().apply {
                        setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                        setOnceLocation(false)
                        setInterval(2000L)
                        setNeedAddress(false)
                        setSensorEnable(true)
                        setHttpTimeOut(10000L)
                    })
                    locClient.setLocationListener { loc ->
                        // Failed fixes are only logged; they don't touch the share state.
                        if (loc == null || loc.errorCode != 0) {
                            ImLog.w("LocationShare", "locate failed code=${loc?.errorCode} info=${loc?.errorInfo}")
                            return@setLocationListener
                        }
                        // Fixes that arrive after stopLocal are dropped here because active is
                        // null.
                        val active = _active.value ?: return@setLocationListener
                        // Only our own position is updated locally.
                        _active.value = active.copy(me = ServiceGlue.toFix(loc))
                        maybeReport()
                    }
                    locClient.startLocation()
                    locator = locClient
                }
            }

            // The old ticker is cancelled first so two loops never call maybeReport at once.
            ticker?.cancel()
            // The ticker keeps time-based reporting going when the listener is silent; for
            // example, a stationary fix is still re-sent once 10 s have passed.
            ticker = scope.launch {
                while (isActive) {
                    delay(1_000L)
                    maybeReport()
                }
            }

            val cid = created.cid
            // Register the foreground observer once.
            if (!watching) {
                watching = true
                ProcessLifecycleOwner.get().lifecycle.addObserver(foregroundObserver)
            }
            // The foreground service is started only while the process is at least STARTED;
            // otherwise the observer's onStart starts it later.
            if (ProcessLifecycleOwner.get().lifecycle.currentState >= Lifecycle.State.STARTED) {
                // Promote only while the app is in the foreground.
                ServiceGlue.start(context, cid)
            } else {
                // started once the app comes to the foreground
                servicePending = true
            }
            _mapOpen.value = true
        }
    }

    /** Reopens the map. No-op once the share is gone. */
    fun openMap() { if (_active.value != null) _mapOpen.value = true }

    /**
     * For example, a share with status 2 or an empty members list removes cid from the board; any
     * other share replaces the entry, stored without positions.
     */
    internal fun putBoard(cid: Long, ls: LocationShare?) {
        val ended = ls == null || ls.status == 2 || ls.members.isEmpty()
        val stored = if (ended) null else ls?.copy(positions = null)
        // A missing, ended or empty share drops the board entry.
        _board.value = if (stored == null) _board.value - cid else _board.value + (cid to stored)
    }

    /** Refresh the board entry for [cid] from the server. */
    suspend fun refresh(cid: Long) {
        // A null result clears the board entry through putBoard.
        val current: LocationShare? = api.current(cid)
        withContext(Dispatchers.Main) { putBoard(cid, current) }
    }

    /**
     * Ends the local share and waits up to [timeoutMillis] for the server leave to finish.
     */
    suspend fun leaveBeforeLogout(timeoutMillis: Long): Unit? {
        // Stops and leaves on the main thread, then returns the leave job so the wait happens
        // outside; with no active share the function returns Unit at once.
        val job = withContext(Dispatchers.Main) {
            val active = _active.value ?: return@withContext null
            stopLocal(null)
            leaveRemote(active.share.shareId)
            lastLeave
        } ?: return Unit
        // Unit means the leave finished within timeoutMillis and null means the wait timed out;
        // the leave keeps running in the detached scope either way.
        return withTimeoutOrNull(timeoutMillis) { job.join() }
    }

    /** Fire-and-forget server leave for [shareId], surviving the caller. Retried with simple backoff. */
    internal fun leaveRemote(shareId: Long) {
        // Only the newest leave is tracked for leaveBeforeLogout; an earlier leave keeps running
        // untracked.
        lastLeave = detached.launch {
            var attempt = 0
            while (attempt < 3) {
                try {
                    api.leave(shareId)
                    return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ApiException) {
                    return@launch // the server refused; don't retry
                } catch (e: Exception) {
                    // Backoff grows linearly: waits of 2 s, 4 s and 6 s follow the first three
                    // failures, and then the loop ends.
                    attempt++
                    ImLog.w("LocationShare", "leave $shareId failed (attempt $attempt)", e)
                    delay(2_000L * attempt)
                }
            }
        }
    }

    /** Tear down the local share state, optionally telling the user why. */
    internal fun stopLocal(reason: String?) {
        // Bumped first so any report or verify still in flight discards its result.
        epoch++
        ticker?.cancel(); ticker = null
        reporting = false
        // SDK errors during shutdown are swallowed so teardown always reaches the state reset
        // below.
        locator?.let {
            locator = null
            runCatching { it.stopLocation(); it.onDestroy() }
        }
        // Stop the foreground service.
        runCatching { context.stopService(Intent(context, LocationShareService::class.java)) }
        // Cleared so a later onStart can't start the service for a share that no longer exists.
        servicePending = false
        if (watching) { watching = false; ProcessLifecycleOwner.get().lifecycle.removeObserver(foregroundObserver) }
        _active.value = null; _mapOpen.value = false
        lastSent = null
        lastSentAt = 0
        reason?.let { Toasts.show(it) }
    }

    /** Prefers the already-streaming fix; otherwise asks AMap for a one-shot locate. */
    private suspend fun locate(): LocationSharePacer.Fix? {
        // When a share is already streaming, its fix is reused as the seed for the new share, with
        // no extra locate.
        withContext(Dispatchers.Main) { _active.value?.me }?.let { return it }
        Amap.init(context)
        // A null one-shot result makes join throw LocateFailed.
        val loc = Amap.locateOnce(context, false) ?: return null
        return ServiceGlue.toFix(loc)
    }

    /**
     * Sends our fix unless it is too soon. Under 2 s since the last send, it never reports; from 2
     * to 10 s, it reports only if we moved at least 10 m; from 10 s on, it always reports. For
     * example, 5 s and 12 m reports, while 5 s and 8 m waits.
     */
    private fun maybeReport() {
        val active = _active.value ?: return
        if (reporting) return
        val now = System.currentTimeMillis()
        val prev = lastSent
        val me = active.me ?: return
        if (prev != null) {
            val dt = now - lastSentAt
            if (dt < 10_000L) {
                if (dt < 2_000L) return
                if (CardUi.distanceMeters(prev.latitude, prev.longitude, me.latitude, me.longitude) < 10.0) return
            }
        }
        // Committed before the request so the ticker and listener don't resend the same fix; a
        // failed send isn't rolled back, so the next one waits out the throttle again.
        reporting = true
        lastSent = me
        lastSentAt = now
        val myEpoch = epoch
        scope.launch {
            val fix = LocationShareApi.Fix(me.latitude, me.longitude, me.accuracy, me.heading)
            try {
                val fixes = api.report(active.share.shareId, fix)
                // The response is dropped if the share was stopped or replaced meanwhile; members'
                // fixes are merged with CardUi.replace.
                if (myEpoch == epoch) {
                    _active.value = _active.value?.let { it.copy(positions = CardUi.replace(it.positions, fixes)) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // Only codes 16000 and 16003 end the share, and only for the current epoch; other
                // API errors are logged.
                if (myEpoch == epoch && (e.code == 16000 || e.code == 16003)) {
                    // The share is gone for us: drop ourselves from the board entry and stop.
                    _board.value[active.share.cid]?.let { patched ->
                        putBoard(active.share.cid, patched.copy(members = patched.members.filterNot { it.userId == selfId }))
                    }
                    stopLocal(CardUi.text(e.code))
                } else {
                    // Not terminal; the next tick reports again.
                    ImLog.w("LocationShare", "report failed (${e.code})", e)
                }
            } catch (e: Exception) {
                ImLog.w("LocationShare", "report failed", e)
            } finally {
                // A stale request must not clear the flag of a newer share; stopLocal has already
                // reset it.
                if (myEpoch == epoch) reporting = false
            }
        }
    }

    /** Starts a deferred foreground service and re-checks the share whenever the app comes to the foreground. */
    internal val foregroundObserver = object : DefaultLifecycleObserver {
        // addObserver replays onStart when the process is already started, so verify also runs
        // right after the first join.
        override fun onStart(owner: LifecycleOwner) {
            val active = _active.value
            if (servicePending && active != null) {
                servicePending = false
                ServiceGlue.start(context, active.share.cid)
            }
            verify()
        }
    }

    /**
     * Best-effort cross-check for the active share against server truth.
     */
    internal fun verify() {
        // Reloads the share. If it ended or we are no longer a member, the board is updated and
        // the share stops with a notice; otherwise the share and positions are refreshed.
        val active = _active.value ?: return
        val myEpoch = epoch
        scope.launch {
            try {
                val server = api.get(active.share.shareId) as LocationShare
                if (myEpoch != epoch) return@launch
                if (server.status == 2 || !server.has(selfId)) {
                    putBoard(active.share.cid, server)
                    stopLocal("位置共享已结束")
                    return@launch
                }
                val current = _active.value ?: return@launch
                _active.value = current.copy(
                    share = server.copy(positions = null),
                    positions = server.positions?.let { CardUi.replace(current.positions, it) }
                        ?: CardUi.prune(current.positions, server),
                )
                putBoard(active.share.cid, server)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                if (myEpoch == epoch && (e.code == 16000 || e.code == 16003)) {
                    // Unlike the report path, the board entry is removed outright rather than
                    // patched.
                    _board.value = _board.value - active.share.cid
                    stopLocal(CardUi.text(e.code))
                }
            } catch (e: Exception) {
                // Other failures leave the share running, and the next foreground start verifies
                // it again.
                ImLog.w("LocationShare", "verify ${active.share.shareId} failed", e)
            }
        }
    }
}
