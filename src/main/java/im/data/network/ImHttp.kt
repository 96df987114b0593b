/*
 * Bridges OkHttp's callback-based enqueue into a suspending call and defines sets of error codes
 * for refresh and request handling.
 */
/*
 * Sends the app's HTTP requests to the configured API base with device headers and, for
 * authenticated calls, a bearer token read from the session store, then unwraps the server's
 * code/msg/data envelope into typed results. The public methods all go through authed or call.
 * authed refreshes the token shortly before it expires, and on a `2001` rejection it refreshes
 * once and retries. refresh serializes renewal with a mutex and a round counter, so concurrent
 * callers share one outcome instead of each spending the refresh token. Fatal codes drop the
 * account's stored session and notify onSessionInvalid, and stream/openStream apply the same
 * scheme to line-by-line event streams.
 */
package im.data.network

import im.core.model.ApiException
import im.core.network.AccessToken
import im.core.network.DeviceInfo
import im.core.protocol.ProtocolJson
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import im.core.model.InvitePending
import im.core.model.InviteSummary
import im.core.model.SignupPending
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * This holds every code in REQUEST_FATAL plus 2002.
 */
val REFRESH_FATAL = setOf(2002, 2003, 2010, 2021)

val REQUEST_FATAL = setOf(2003, 2010, 2021)

/**
 * The coroutine resumes with the response or the IOException. Cancelling the coroutine also
 * cancels the call.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // After cancellation the failure is dropped, because the coroutine is already
            // completing with a cancellation.
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
        override fun onResponse(call: Call, response: Response) {
            // Closing the response here, and again in the resume handler, releases the body if
            // cancellation wins the race.
            if (cont.isCancelled) response.close()
            else cont.resume(response) { _, value, _ -> value.close() }
        }
    })
}

/**
 * The authenticated HTTP client: attaches `Authorization: Bearer <access_token>`, decodes the
 * `{code,msg,data}` envelope, and refreshes the access token ONCE then retries the request when
 * the server rejects it with `2001`.
 */
class ImHttp(
    private val client: OkHttpClient,
    private val config: ServerConfig,
    private val device: DeviceInfo,
    val sessions: AccountSessionStore,
) {
    @Volatile var clockOffsetMs = 0L

    /** Runs when an account's session is invalidated; [SessionInvalid] carries the code + user. */
    @Volatile var onSessionInvalid: ((SessionInvalid) -> Unit)? = null

    /** Serializes refresh attempts within this process. */
    private val refreshMutex = Mutex()
    // Incremented for every finished refresh attempt; a recorded failure from a round later than the
    // one a caller started in is rethrown to that caller instead of refreshing again.
    @Volatile private var refreshRounds = 0L
    // The outcome of the last failed refresh, keyed by the refresh token it used and its round.
    private var lastFailure: RefreshFailure? = null
    /**
     * Media type for JSON bodies built in call; raw bodies from postBytes carry the caller's own
     * type instead.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** POST, authenticated when [auth], otherwise without a bearer token. Returns decoded `data`. */
    suspend fun <T> post(path: String, body: JsonElement?, type: KSerializer<T>, auth: Boolean = false): T {
        // The flag picks between the refresh-and-retry path and a single bare attempt whose error
        // codes are thrown directly.
        val data = if (auth) authed("POST", path, body) else call("POST", path, body, withAuth = false)
        // A missing or null `data` reaches decode as JsonNull and is decoded as an empty object.
        return decode(type, data)
    }

    /**
     * PUBLIC GET — no bearer header, so the server is reachable before login. An error code is
     * thrown as [ApiException] without refreshing.
     */
    suspend fun <T> getPublic(path: String, type: KSerializer<T>): T =
        decode(type, call("GET", path, null, withAuth = false))

    /** Authenticated GET. */
    suspend fun <T> get(path: String, type: KSerializer<T>, query: Map<String, String> = emptyMap()): T =
        decode(type, authed("GET", path, null, query))

    /**
     * `GET path` with an `If-None-Match` condition tag, for revalidation caches. A
     * `304 Not Modified` is reported as `null` rather than as an error; any other failure still
     * throws through the normal path.
     */
    suspend fun <T> getIfModified(path: String, type: KSerializer<T>, etag: String): T? {
        // The tag is sent verbatim; call throws NotModified on 304 before any envelope parsing.
        val headers = mapOf("If-None-Match" to etag)
        return try {
            // authed only catches ApiException, so NotModified passes through it untouched, even
            // from the retry after a refresh.
            decode(type, authed("GET", path, null, extraHeaders = headers))
        } catch (_: NotModified) {
            null
        }
    }

    /** Authenticated POST of raw bytes. */
    suspend fun <T> postBytes(path: String, bytes: ByteArray, contentType: String, type: KSerializer<T>): T =
        decode(type, authed("POST", path, null, rawBody = bytes.toRequestBody(contentType.toMediaType())))

    /** Authenticated POST where only the envelope's `code` matters. */
    suspend fun postNoContent(path: String, body: JsonObject) {
        // The decoded data is discarded; a failure still throws from authed.
        authed("POST", path, body)
    }

    /** Authenticated PUT. */
    suspend fun <T> put(path: String, body: JsonObject?, type: KSerializer<T>): T =
        decode(type, authed("PUT", path, body))

    /** Authenticated PATCH. */
    suspend fun <T> patch(path: String, body: JsonObject, type: KSerializer<T>): T =
        decode(type, authed("PATCH", path, body))

    /**
     * Authenticated DELETE. A non-zero code (and a transport failure) surfaces as
     * [ApiException]/[IOException] through [call]. Returns the envelope `data`.
     */
    suspend fun delete(path: String, extraHeaders: Map<String, String> = emptyMap()): JsonElement =
        authed("DELETE", path, null, extraHeaders = extraHeaders)

    /**
     * Refresh the access token under [refreshMutex] and return the stored session's current
     * [AccessToken].
     *
     * - If another caller already stored a different, still-valid access token, it is reused.
     * - If the last failure was recorded for the same refresh token in a later round, it is rethrown.
     * - A refresh-fatal code invalidates the account; any other failure is counted and recorded.
     */
    suspend fun refresh(): AccessToken {
        // Read before waiting on the mutex. Any failure recorded while this caller waited carries
        // a higher round, e.g. entry round 4, another caller fails and records round 5, and 5 > 4
        // means that failure is rethrown instead of the same refresh token being sent again.
        val myRound = refreshRounds
        // Snapshot taken outside the lock, compared with the session reloaded inside it to detect
        // a refresh done by another caller.
        val entrySession = sessions.load() ?: throw ApiException(2002, "not logged in")
        return refreshMutex.withLock {
            // Reloaded under the lock because the session may have been replaced or removed while
            // waiting.
            val current = sessions.load() ?: throw ApiException(2002, "not logged in")
            // A different, already-valid access token means another caller already refreshed ⇒ reuse it.
            if (current.accessToken != entrySession.accessToken &&
                current.accessExpiresAt > System.currentTimeMillis()
            ) {
                // Returned without a network call; an expired replacement token does not count and
                // leads to a real refresh.
                return@withLock AccessToken(current.accessToken, current.accessExpiresAt)
            }
            // Fail fast while the recorded outcome for THIS refresh token still stands.
            val failure = lastFailure
            // A failure from a round at or below myRound happened before this caller arrived, and
            // a failure for a different refresh token is stale, so both cases make a fresh
            // attempt.
            if (failure != null &&
                failure.refreshToken == current.refreshToken &&
                failure.round > myRound
            ) {
                throw failure.error
            }
            try {
                // requestRefresh already retries transport failures, so an IOException reaching
                // the catch below means all three attempts failed.
                val pair = requestRefresh(
                    ProtocolJson.encodeToJsonElement(
                        RefreshReq.serializer(),
                        RefreshReq(refreshToken = current.refreshToken, deviceId = device.deviceId),
                    ),
                )
                // Success also advances the round and clears the recorded failure, so later
                // callers do not fail fast on an outdated error.
                refreshRounds += 1
                lastFailure = null
                val next = sessionFrom(current.userId, pair)
                // Store the new pair only if the stored session still holds the refresh token just used.
                val expectedRefreshToken = current.refreshToken
                var committed = false
                // Compare-and-set on the stored refresh token: if the session was replaced or
                // removed while the request was in flight, the store is left as it is.
                sessions.update { account ->
                    if (account != null && account.identity(next.userId)?.session?.refreshToken == expectedRefreshToken) {
                        committed = true
                        account.withSession(next)
                    } else {
                        account
                    }
                }
                // The new token is returned whether or not it was stored.
                AccessToken(next.accessToken, next.accessExpiresAt)
            } catch (e: CancellationException) {
                // Cancellation is rethrown without advancing the round or recording a failure, so
                // waiting callers still make their own attempt.
                throw e
            } catch (e: IOException) {
                refreshRounds += 1
                // Recorded under the incremented round and the refresh token used, which is what
                // the fail-fast check above compares against.
                lastFailure = RefreshFailure(refreshRounds, e, current.refreshToken)
                throw e
            } catch (e: ApiException) {
                // A refresh-fatal code removes the session instead of recording a failure; later
                // callers then find no session and throw 2002 before locking.
                if (e.code in REFRESH_FATAL) {
                    invalidate(current.userId, e)
                } else {
                    refreshRounds += 1
                    lastFailure = RefreshFailure(refreshRounds, e, current.refreshToken)
                }
                throw e
            }
        }
    }

    /**
     * POST the refresh request, retrying a transport failure up to three attempts in total with a
     * growing delay. A rejected request throws [ApiException] at once.
     */
    private suspend fun requestRefresh(refreshBody: JsonElement): TokenPair {
        // Counts transport failures: after the first the wait is 2000 ms, after the second 4000
        // ms, and the third is rethrown. ApiException is not caught and escapes at once.
        var attempt = 0
        while (true) {
            try {
                return decode(
                    TokenPair.serializer(),
                    call("POST", "/auth/refresh", refreshBody, withAuth = false),
                )
            } catch (e: IOException) {
                attempt += 1
                if (attempt >= 3) throw e
                delay(2000L * attempt)
            }
        }
    }

    /**
     * Build a [StoredSession] from a freshly issued [TokenPair] for [userId], stamping the wall-clock
     * expiries from the pair's `expires_in`/`refresh_expires_in`.
     */
    fun sessionFrom(userId: Long, pair: TokenPair): StoredSession {
        // Expiries use the local clock, e.g. expiresIn 900 gives now + 900000 ms.
        val now = System.currentTimeMillis()
        return StoredSession(
            userId = userId,
            accessExpiresAt = now + pair.expiresIn * 1000L,
            refreshExpiresAt = now + pair.refreshExpiresIn * 1000L,
            accessToken = pair.accessToken,
            refreshToken = pair.refreshToken,
        )
    }

    /**
     * Refresh the tokens of an arbitrary [session] under [refreshMutex] and return the new session.
     * Nothing is stored.
     */
    suspend fun refreshOther(session: StoredSession): StoredSession = refreshMutex.withLock {
        // Shares refreshMutex, so it never overlaps a refresh of the active session, but it
        // neither touches refreshRounds or lastFailure nor invalidates anything on failure.
        val pair = requestRefresh(
            ProtocolJson.encodeToJsonElement(
                RefreshReq.serializer(),
                RefreshReq(refreshToken = session.refreshToken, deviceId = device.deviceId),
            ),
        )
        sessionFrom(session.userId, pair)
    }

    /** Dispatch an authenticated request; on `2001` refresh once and retry. Returns the envelope `data`. */
    suspend fun authed(
        method: String,
        path: String,
        body: JsonElement?,
        query: Map<String, String> = emptyMap(),
        extraHeaders: Map<String, String> = emptyMap(),
        rawBody: RequestBody? = null,
    ): JsonElement {
        // Refresh ahead of time when the current token expires within a minute. Best-effort — a
        // failed refresh here does not abort the request; the 2001 fallback below still recovers.
        sessions.load()?.let { current ->
            if (current.accessExpiresAt - System.currentTimeMillis() < 60_000L) {
                // Taken when under 60000 ms remain, including an already-expired token whose
                // difference is negative; e.g. 45000 ms left triggers a refresh.
                try {
                    refresh()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // ignore — the request proceeds with the current token.
                }
            }
        }
        // The active account at request entry, so a fatal code can be attributed to a concrete user.
        val activeAccount = sessions.load()?.userId
        // activeAccount was read before the call, so a fatal code invalidates the account that
        // sent the request even if the store changes meanwhile.
        try {
            return call(method, path, body, withAuth = true, query, extraHeaders, rawBody = rawBody)
        } catch (e: ApiException) {
            when {
                e.code in REQUEST_FATAL -> {
                    // With no stored session nothing is removed, but the error is still thrown.
                    activeAccount?.let { invalidate(it, e) }
                    throw e
                }
                // Only `2001` falls through to the refresh; every other code propagates unchanged.
                e.code != 2001 -> throw e
                else -> refresh() // 2001 → refresh, then retry once
            }
        }
        // The retry reads the token from the store again inside call; any failure here, including
        // a second `2001`, propagates without another refresh.
        return call(method, path, body, withAuth = true, query, extraHeaders, rawBody = rawBody)
    }

    /** `Authorization` header value for the current session, or null when nobody is logged in. */
    fun authHeader(): String? = sessions.load()?.let { "Bearer ${it.accessToken}" }

    /** Remove [userId]'s stored session and report it through [onSessionInvalid]. */
    private fun invalidate(userId: Long, error: ApiException) {
        // Only that user's session is removed; a null account stays null.
        sessions.update { it?.without(userId) }
        // The listener runs synchronously on the calling coroutine after the session has been
        // removed.
        onSessionInvalid?.invoke(SessionInvalid(error.code, userId, error))
    }

    /** A single attempt. Non-2xx → [ApiException]; `304` → [NotModified]. */
    suspend fun call(
        method: String,
        path: String,
        body: JsonElement?,
        withAuth: Boolean,
        query: Map<String, String> = emptyMap(),
        extraHeaders: Map<String, String> = emptyMap(),
        bearerOverride: String? = null,
        rawBody: RequestBody? = null,
    ): JsonElement = withContext(Dispatchers.IO) {
        // A trailing slash on the base is trimmed, so path is expected to start with `/`;
        // toHttpUrl throws IllegalArgumentException for a malformed result.
        val urlBuilder = (config.apiBase().trimEnd('/') + path).toHttpUrl().newBuilder()
        query.forEach { (name, value) -> urlBuilder.addQueryParameter(name, value) }
        // rawBody takes precedence over the JSON body.
        val builder = Request.Builder().url(urlBuilder.build()).method(method, rawBody ?: (if (body == null && (method == "POST" || method == "PUT")) "" else body?.toString())?.toRequestBody(jsonType))
            .header("X-Device-Id", device.deviceId).header("X-Device-Type", "android").header("X-App-Version", "1.5.162")
        if (withAuth) {
            // The token is read at call time, which is how the retry in authed picks up a freshly
            // stored token.
            val token = bearerOverride ?: sessions.load()?.accessToken ?: throw ApiException(2002, "not logged in")
            builder.header("Authorization", "Bearer $token")
        }
        // Applied last with header(), so an extra header replaces a default of the same name.
        extraHeaders.forEach { (name, value) -> builder.header(name, value) }
        client.newCall(builder.build()).await().use { resp ->
            // 304 has no body and counts as success for OkHttp, so report it before decoding.
            if (resp.code == 304) throw NotModified()
            val text = resp.body?.string().orEmpty()
            // The envelope is parsed even for error responses; a non-JSON body throws a
            // serialization exception rather than ApiException.
            val env = ProtocolJson.decodeFromString(Envelope.serializer(), text)
            // The envelope code wins over the HTTP status unless it is zero, e.g. HTTP 500 with
            // code 0 and empty msg becomes ApiException(500, "http 500").
            // A pending invite (2014) and an unregistered number (2017) carry their tickets in `data`.
            if (!resp.isSuccessful) throw when (env.code) {
                2014 -> decode(InvitePendingDto.serializer(), env.data ?: JsonNull).let { p ->
                    InvitePendingException(InvitePending(p.inviteTicket, p.expiresIn, ArrayList(p.invites.map {
                        InviteSummary(it.inviteId, it.tenantName, it.tenantKind, it.adminName, it.inviterName, it.inviterAppName, it.expireAt, it.certRequired)
                    }), p.signupOpen), env.msg)
                }
                2017 -> decode(SignupPendingDto.serializer(), env.data ?: JsonNull).let { NotRegisteredException(SignupPending(it.ticket, it.expiresIn, it.signupOpen), env.msg) }
                else -> ApiException(if (env.code != 0) env.code else resp.code, env.msg.ifEmpty { "http ${resp.code}" })
            }
            // A missing `data` field becomes JsonNull.
            env.data ?: JsonNull
        }
    }

    /**
     * JsonNull is replaced with an empty object so types whose fields all have defaults still
     * decode; a type with a required field fails here.
     */
    private fun <T> decode(type: KSerializer<T>, data: JsonElement): T = ProtocolJson.decodeFromJsonElement(type, if (data is JsonNull) JsonObject(emptyMap()) else data)

    /**
     * Authenticated `GET [path]` with [query] that hands the event stream to [onLine] one line at a
     * time until the server ends it. The HTTP call is cancelled when the calling job completes.
     * A response that is not `text/event-stream` throws [ApiException] with its envelope code, or
     * [IOException] when it has no envelope or a zero code.
     */
    suspend fun openStream(
        client: OkHttpClient,
        path: String,
        query: Map<String, String>,
        onLine: suspend (String) -> Unit,
    ) {
        // URL built the same way as in call.
        val urlBuilder = (config.apiBase().trimEnd('/') + path).toHttpUrl().newBuilder()
        for ((name, value) in query) {
            urlBuilder.addQueryParameter(name, value)
        }
        val url = urlBuilder.build()
        // Token read once with no refresh; stream does the refresh handling around this method.
        val token = sessions.load()?.accessToken
            ?: throw ApiException(2002, "not logged in")
        val request = Request.Builder()
            .url(url)
            .get()
            .header("X-Device-Id", device.deviceId)
            .header("X-Device-Type", "android")
            .header("X-App-Version", "1.5.162")
            .header("Authorization", "Bearer $token")
            .header("Accept", "text/event-stream")
            .build()
        val call = client.newCall(request)
        // Cancels the HTTP call when the coroutine's job completes, so cancellation aborts a
        // blocked line read; with no Job in the context there is no handle.
        val handle = coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
        try {
            call.await().use { response ->
                val contentType = response.body?.contentType()?.let { "${it.type}/${it.subtype}" }
                // Compares type/subtype only, so charset parameters do not matter; a missing
                // content type counts as a mismatch.
                if ((contentType ?: "") != "text/event-stream") {
                    val text = withContext(Dispatchers.IO) { response.body?.string().orEmpty() }
                    // A body that is not an envelope becomes the IOException below instead of a
                    // serialization error.
                    val envelope = runCatching { ProtocolJson.decodeFromString(Envelope.serializer(), text) }.getOrNull()
                        ?: throw IOException("HTTP ${response.code} without envelope from $path")
                    // Code zero means the server reported success yet sent no stream.
                    if (envelope.code == 0) {
                        throw IOException("HTTP ${response.code} not an event stream from $path")
                    }
                    throw ApiException(envelope.code, envelope.msg)
                }
                // The body is present here because its content type matched above.
                val source = response.body!!.source()
                while (true) {
                    // readUtf8Line returns null at end of stream, ending the loop; reads run on
                    // the IO dispatcher while onLine runs in the caller's context.
                    val line = withContext(Dispatchers.IO) { source.readUtf8Line() } ?: break
                    onLine(line)
                }
            }
        } finally {
            // Detaches the cancel handler so a long-lived job does not keep a reference to a
            // finished call.
            handle?.dispose()
        }
    }

    /** [openStream] with the same refresh handling as [authed]: on `2001` refresh once and reopen. */
    suspend fun stream(
        client: OkHttpClient,
        path: String,
        query: Map<String, String>,
        onLine: suspend (String) -> Unit,
    ) {
        // Same refresh when less than a minute remains as in authed, and failures are likewise
        // ignored.
        sessions.load()?.let { current ->
            if (current.accessExpiresAt - System.currentTimeMillis() < 60_000L) {
                try {
                    refresh()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // ignore — the stream opens with the current token.
                }
            }
        }
        // Account captured before opening so a fatal code invalidates the account that opened the
        // stream.
        val activeAccount = sessions.load()?.userId
        try {
            openStream(client, path, query, onLine)
            // A stream that ends normally returns without reopening.
            return
        } catch (e: ApiException) {
            when {
                e.code in REQUEST_FATAL -> {
                    activeAccount?.let { invalidate(it, e) }
                    throw e
                }
                e.code != 2001 -> throw e
                else -> refresh()
            }
        }
        // Reopened once with the token stored by refresh; any error from this second open
        // propagates.
        openStream(client, path, query, onLine)
    }

    /** Thrown by [call] for a `304 Not Modified` response. */
    class NotModified : Exception()

    /**
     * round is the refreshRounds value at the time of the failure and refreshToken the token it
     * used; refresh compares both before rethrowing error.
     */
    private class RefreshFailure(val round: Long, val error: Exception, val refreshToken: String)
}
