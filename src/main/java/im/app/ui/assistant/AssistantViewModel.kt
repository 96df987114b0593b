/*
 * Drives one assistant chat screen. It loads either a home view (suggestions plus any session
 * whose turn is still running) or a chosen session, and shows its turns. It keeps the last running
 * turn current by following it. open, newChat and fail cancel the load, suggestion-poll and follow
 * jobs before starting again, so at most one of each is live. send, act, answerAsk, feedback and
 * upload call the api in viewModelScope, route failures through report and fail, and patch single
 * turns with replace or refreshTurn. Attachment and image files are deleted on account.scope,
 * which outlives the view model, so cleanup still runs from onCleared.
 */
package im.app.ui.assistant

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.media.discardCameraSource
import im.app.ui.components.Toasts
import im.core.model.ApiException
import im.core.presentation.AssistantUi
import im.core.presentation.SuggestionsFeed
import im.core.protocol.AssistantAction
import im.core.protocol.AssistantAsk
import im.core.protocol.AssistantAttachment
import im.core.protocol.AssistantHome
import im.core.protocol.AssistantSessionDetail
import im.core.protocol.AssistantTurn
import im.core.sync.assistant.TurnTypewriter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

/** Per-chat screen state: the open session, its turns, and the follower of a running turn. */
class AssistantViewModel(
    val account: AccountSession,
    val media: MediaFiles,
    initialSession: Long,
) : ViewModel() {
    var dictateJob: Job? = null
    /** Follower of the running turn. */
    var followJob: Job? = null
    /** loadJob / suggestJob: cancelled whenever another chat is opened. */
    var loadJob: Job? = null
    var suggestJob: Job? = null
    /** Answer typewriter; flushed to its full text before a new turn is followed. */
    var typewriter: TurnTypewriter? = null

    internal val api = account.assistant.lock

    // ── Server state ──
    var loading by mutableStateOf(true, neverEqualPolicy())
    /**
     * Set only when open's load fails; open and newChat clear it again.
     */
    var offline by mutableStateOf(false, neverEqualPolicy()); private set
    var suggestions by mutableStateOf<List<*>>(emptyList<Any>(), neverEqualPolicy()); private set
    var suggestionsLoading by mutableStateOf(false, neverEqualPolicy()); private set
    /** Unseen memories count reported by the home call. */
    var memoryUnseen by mutableStateOf<Int?>(0, neverEqualPolicy())

    /** Personal-suggestions feed; published to the UI through [publishSuggestions]. */
    val feed = SuggestionsFeed().also { it.items = emptyList<Any>() }

    /** 0 = nothing open. */
    var sessionId by mutableLongStateOf(0L)
        private set
    /**
     * Kept in server order; running is derived from the last element only, so order matters.
     */
    val turns = mutableStateListOf<AssistantTurn>()

    // ── Composer ──
    var input by mutableStateOf("", neverEqualPolicy())
    /** Attachment rack: uploads in progress and finished server refs. */
    internal val drafts = mutableStateListOf<AttachmentDraft>()
    /**
     * True while a start request is in flight; send refuses to fire while it is set, so repeated
     * taps start one turn.
     */
    var sending by mutableStateOf(false, neverEqualPolicy())

    /**
     * Set true by fail for code 20000 after asking the account to recheck; nothing in this class
     * sets it back to false.
     */
    val off = MutableStateFlow(false)

    /**
     * Cleared whenever the turn list is rebuilt by show, openHome or newChat.
     */
    val typingIds = mutableStateListOf<Long>()

    /**
     * Starts loading right away: open shows the given session, or the home when it is 0.
     */
    init {
        open(initialSession)
    }

    // ── Voice ──
    var voiceMode by mutableStateOf(false, neverEqualPolicy())
    var recognizing by mutableStateOf(false, neverEqualPolicy())
    val openSources = mutableStateListOf<Any>()

    // ── Asks and actions ──
    /** Ask forms keyed by [askKey]. */
    val askForms = mutableStateMapOf<String, Any>()
    /**
     * Holds askKey values of asks whose answers the server accepted.
     */
    val closedAsks = mutableStateListOf<String>()
    /**
     * A single flag for all turns, so only one ask answer is submitted at a time.
     */
    var askSubmitting by mutableStateOf(false, neverEqualPolicy())
    /** Action ids with a request in flight. */
    val acting = mutableStateListOf<Long>()
    /** Turn ids whose actions are being run as a batch. */
    val batching = mutableStateListOf<Long>()

    /** Local image files, deleted once the screen is gone. */
    val localImages = HashMap<String, String>()
    /** The first decoded size of an image url is kept. */
    val imageSizes = mutableStateMapOf<String, Pair<Int, Int>>()

    /**
     * An earlier turn still marked running is ignored; only a running last turn counts.
     */
    val running: AssistantTurn?
        get() = turns.lastOrNull()?.takeIf { it.state == "running" }

    /** Loads the home: suggestions, then the session that still has a running turn, if any. */
    private suspend fun openHome() {
        val home = api.home()
        applySuggestions(home)
        // Clears the open session first, so with no running session the screen is left empty on
        // the home.
        sessionId = 0L
        turns.clear()
        typingIds.clear()
        if (home.runningSessionId > 0L) {
            show(api.session(home.runningSessionId))
        }
    }

    /** Re-reads one turn; a still running local turn only takes the fresh actions. */
    internal suspend fun refreshTurn(turnId: Long) {
        // Fetches the whole session and picks the turn; a failed fetch or a missing turn returns
        // quietly.
        val fresh = runCatching { api.session(sessionId) }.getOrNull()
            ?.turns?.firstOrNull { it.id == turnId } ?: return
        val current = turns.firstOrNull { it.id == turnId } ?: return
        // A turn still running locally keeps its followed answer and only takes the server's
        // actions, so streamed progress is not replaced by a server copy.
        replace(if (current.state == "running") current.copy(actions = fresh.actions) else fresh)
    }

    /**
     * Suspends but does its file work directly; callers launch it on Dispatchers.IO.
     */
    internal suspend fun release(draft: AttachmentDraft) {
        if (draft.localPath.isNotEmpty()) {
            File(draft.localPath).delete()
        }
        draft.source?.let { media.discardCameraSource(it) }
    }

    /**
     * ApiException goes to fail for code-based handling; any other failure shows the same fixed
     * network-error toast.
     */
    internal fun report(e: Exception) {
        if (e is ApiException) {
            fail(e)
            return
        }
        Toasts.show("网络不可用，请稍后再试")
    }

    /**
     * No-op when the turn is no longer listed, e.g. after another chat was opened.
     */
    internal fun updateAction(turnId: Long, action: AssistantAction) {
        val turn = turns.firstOrNull { it.id == turnId } ?: return
        replace(turn.copy(actions = turn.actions.map { if (it.id == action.id) action else it }))
    }

    internal fun updateDraft(key: String, transform: (AttachmentDraft) -> AttachmentDraft) {
        val i = drafts.indexOfFirst { it.key == key }
        if (i >= 0) {
            drafts[i] = transform(drafts[i])
        }
    }

    /**
     * Ignored while this action is in flight or its turn is batching; acting is cleared in
     * finally, so a failed action can be tried again.
     */
    fun act(turn: AssistantTurn, a: AssistantAction, confirm: Boolean) {
        if (acting.contains(a.id) || batching.contains(turn.id)) return
        acting.add(a.id)
        viewModelScope.launch {
            try {
                updateAction(turn.id, api.act(turn.id, a.id, confirm))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(e)
            } finally {
                acting.remove(a.id)
            }
        }
    }

    /**
     * On success the key is closed and the form dropped before refreshing, so the ask stays closed
     * even if the refresh fails, since refreshTurn swallows errors.
     */
    fun answerAsk(turnId: Long, ask: AssistantAsk, answers: List<String>) {
        if (askSubmitting) return
        askSubmitting = true
        val key = askKey(turnId, ask.id)
        viewModelScope.launch {
            try {
                api.answerAsk(turnId, ask.id, answers)
                closedAsks.add(key)
                askForms.remove(key)
                refreshTurn(turnId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(e)
            } finally {
                askSubmitting = false
            }
        }
    }

    /** Resets the suggestions feed from a home response and polls while it is still pending. */
    fun applySuggestions(home: AssistantHome) {
        memoryUnseen = home.memoryUnseen
        // Stops an earlier poller so two loops never bump the same polls counter.
        suggestJob?.cancel()
        feed.items = emptyList<Any>()
        feed.pending = false
        feed.polls = 0
        feed.apply(home, false)
        publishSuggestions()
        // Polls at most six times: each round waits POLL_INTERVAL and increments polls, and a
        // failed home call still uses up its round. The loop stops early once the feed is no
        // longer pending.
        if (feed.pending && feed.polls < 6) {
            suggestJob = viewModelScope.launch {
                while (feed.pending && feed.polls < 6) {
                    delay(SuggestionsFeed.POLL_INTERVAL)
                    feed.polls += 1
                    runCatching { api.home() }.getOrNull()?.let {
                        feed.apply(it, true)
                        publishSuggestions()
                    }
                }
            }
        }
    }

    /**
     * suggestionsLoading is true only when nothing is shown yet and the feed is still pending.
     */
    fun publishSuggestions() {
        val items = feed.items as List<*>
        suggestions = items
        suggestionsLoading = items.isEmpty() && feed.pending
    }

    /** Typed failures: gate recheck, session reload or a plain toast. */
    fun fail(e: ApiException) {
        // Branches on the error code: 20000 rechecks the gate and sets off; 20001 toasts and
        // reloads the home, ignoring failures; 4003 and 20002 toast and reopen the current session
        // when one is open; any other code only toasts.
        val code = e.code
        when (code) {
            20000 -> {
                account.assistant.recheck()
                off.value = true
            }
            20001 -> {
                Toasts.show(AssistantUi.errorText(code))
                loadJob?.cancel(); followJob?.cancel()
                loading = false
                loadJob = viewModelScope.launch {
                    runCatching { openHome() }
                }
            }
            4003, 20002 -> {
                Toasts.show(AssistantUi.errorText(code))
                if (sessionId > 0L) {
                    open(sessionId)
                }
            }
            else -> Toasts.show(AssistantUi.errorText(code))
        }
    }

    /**
     * Feedback is sent once per turn (0 means none). The local turn is updated before the request,
     * so the UI changes at once.
     */
    fun feedback(turn: AssistantTurn, value: Int) {
        if (turn.feedback != 0) return
        replace(turn.copy(feedback = value))
        viewModelScope.launch {
            try {
                api.feedback(turn.id, value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    /** Free slots for non-image attachments. */
    fun fileRoom(): Int = 4 - drafts.count { it.kind != "image" }

    /** Free slots for image attachments. */
    fun imageRoom(): Int = 4 - drafts.count { it.kind == "image" }

    /**
     * Before a new turn is followed, any pending answer is shown in full and passed on, so it is
     * not left half-typed.
     */
    fun follow(turn: AssistantTurn) {
        typewriter?.let { tw ->
            // Finish the previous answer at once instead of typing it out.
            if (tw.current != null) tw.flush()
        }
        // Only one turn is followed at a time; the earlier follower is cancelled first.
        followJob?.cancel()
        // Tells the account which turn is running locally before streaming starts.
        account.assistant.localRunning(turn.id)
        followJob = viewModelScope.launch {
            try {
                // Each streamed update replaces the matching turn in place, paced by the typewriter.
                followTurn(this, turn)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(e)
            }
            // Runs after the follow ends or fails, to pick up the final server state. A cancelled
            // follow rethrows above, so it skips this refresh.
            refreshTurn(turn.id)
        }
    }

    /**
     * Keeps the first positive size per url; e.g. a later 0x0 or a second decode of the same url
     * is ignored.
     */
    fun imageDecoded(width: Int, height: Int, url: String) {
        if (!imageSizes.containsKey(url) && width > 0 && height > 0) {
            imageSizes[url] = Pair(width, height)
        }
    }

    /**
     * Unlike open, this never sets loading, and failures to load suggestions are ignored without
     * marking offline.
     */
    fun newChat() {
        suggestJob?.cancel(); loadJob?.cancel(); followJob?.cancel()
        sessionId = 0L
        turns.clear()
        typingIds.clear()
        loading = false
        offline = false
        viewModelScope.launch {
            runCatching { applySuggestions(api.home()) }
        }
    }

    /** Hands the running state to the account and deletes local files on the account scope,
     *  because the VM scope is gone. */
    override fun onCleared() {
        val assistant = account.assistant
        // Records on the account that a turn was still running when the screen went away.
        if (turns.lastOrNull()?.state == "running") {
            @Suppress("UNCHECKED_CAST")
            (assistant._ids as MutableStateFlow<Any?>).value = true
        }
        @Suppress("UNCHECKED_CAST")
        (assistant._items as MutableStateFlow<Any?>).value = 0L
        // Snapshots are taken now so the IO job works on fixed lists once the view model is gone.
        val stillDrafts = drafts.toList()
        val stillLocal = localImages.values.toList()
        // account.scope is used because viewModelScope is already cancelled at this point.
        account.scope.launch(Dispatchers.IO) {
            stillDrafts.forEach { release(it) }
            stillLocal.forEach { File(it).delete() }
        }
    }

    /** Opens [session], or the home when it is 0. */
    fun open(session: Long) {
        // Cancels earlier work so a slow load of the previous chat cannot overwrite this one.
        suggestJob?.cancel(); loadJob?.cancel(); followJob?.cancel()
        loading = true
        offline = false
        loadJob = viewModelScope.launch {
            try {
                if (session > 0L) show(api.session(session)) else openHome()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any non-cancellation failure, from the session or the home call, marks the
                // screen offline.
                offline = true
            }
            // Reached after both success and failure; a cancelled load rethrows and leaves loading
            // to the newer open.
            loading = false
        }
    }

    /**
     * Removes the draft from the rack at once; file cleanup runs on the account scope so it
     * finishes even if the screen closes.
     */
    fun removeDraft(key: String) {
        val draft = drafts.firstOrNull { it.key == key } ?: return
        drafts.remove(draft)
        account.scope.launch(Dispatchers.IO) {
            release(draft)
        }
    }

    /**
     * Turns not in the list are ignored, so a late update never adds a turn.
     */
    fun replace(turn: AssistantTurn) {
        val i = turns.indexOfFirst { it.id == turn.id }
        if (i >= 0) {
            turns[i] = turn
        }
    }

    /** Sends [text], or the composer input when null, with the uploaded attachments. */
    fun send(text: String? = null) {
        val body = (text ?: input).trim()
        // Only drafts with a server url are attached; others stay in the rack.
        val ready = drafts.filter { it.url.isNotEmpty() }
        val held = ready.map { AssistantAttachment(it.url, it.name, it.size, it.kind) }
        // Refuses while a send is in flight, a turn is running, or any draft is still uploading.
        if (sending || running != null || drafts.any { it.uploading }) { return }
        // Needs text or at least one attachment; blank text alone is not sent.
        if (body.isEmpty() && held.isEmpty()) { return }
        suggestJob?.cancel()
        // Runs only after the server accepts, so a failed send keeps the input and drafts.
        // Explicit text, such as a suggestion, leaves the typed input untouched.
        val onAccepted = {
            if (text == null) input = ""
            drafts.removeAll(ready)
        }
        sending = true
        viewModelScope.launch {
            try {
                val detail = api.start(sessionId, body, held)
                onAccepted()
                show(detail)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(e)
            } finally {
                sending = false
            }
        }
    }

    /** Shows a session; running turns start empty and are followed. */
    fun show(detail: AssistantSessionDetail) {
        // Running turns are blanked so following rebuilds their answer and progress from the
        // stream without showing stale partial content.
        sessionId = detail.session.id
        turns.clear()
        typingIds.clear()
        turns.addAll(detail.turns.map { t ->
            if (t.state == "running") {
                t.copy(
                    answer = "",
                    steps = emptyList(),
                    cites = emptyList(),
                    artifacts = emptyList(),
                    lastSeq = 0,
                )
            } else {
                t
            }
        })
        // Only the last turn can be running, so at most one turn is followed.
        running?.let { follow(it) }
    }

    fun upload(uri: Uri, kind: String) {
        // A random key ties the asynchronous upload result back to its draft even if other drafts
        // were added or removed meanwhile.
        val key = UUID.randomUUID().toString()
        val isImage = kind == "image"
        val name = if (isImage) {
            "图片"
        } else {
            runCatching { media.displayName(uri) }.getOrElse { "文件" }
        }
        // Starts with size 0 and no url; send does not attach it until the upload fills in the
        // url.
        drafts.add(AttachmentDraft(key, kind, name, 0L, source = if (isImage) uri else null))
        viewModelScope.launch {
            try {
                // Prepares, uploads and fills in the draft's url and size; it drops the draft itself
                // when the upload fails.
                uploadAttachment(this@AssistantViewModel, isImage, uri, key, kind)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed upload drops its draft and releases its files before reporting the
                // error.
                removeDraft(key)
                report(e)
            }
        }
    }

    companion object {
        /**
         * Joins the ids with a slash; e.g. turn 12 and ask "q1" give "12/q1".
         */
        @JvmStatic
        fun askKey(turnId: Long, askId: String): String = "$turnId/$askId"
    }
}
