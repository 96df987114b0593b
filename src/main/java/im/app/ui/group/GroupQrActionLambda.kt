/*
 * Packs several unrelated click handlers into one callable class. Each constructor records a
 * branch number in classId and puts its captured values into the shared untyped slots field0 to
 * field5 and time. invoke then switches on classId and casts those slots back to their types. Each
 * constructor places its values in different slots, so a constructor and its branch in invoke must
 * always be changed together.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer

import im.app.AccountSession
import im.app.media.AudioPlayer
import im.app.media.MediaFiles
import im.app.ui.calendar.CalendarEditViewModel
import im.app.ui.calendar.SubmitCoroutine
import im.app.ui.calendar.retryCalendarEventLoad
import im.app.ui.components.Toasts
import im.app.ui.favorite.favoriteDetailStr
import im.app.ui.favorite.playSignedAudio
import im.app.ui.profile.profileRun
import im.core.model.CalendarInput
import im.core.presentation.AudioTaps
import im.core.presentation.CalendarDraft

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** 合并的点击回调：classId 选择分支，字段保存各分支捕获的值。 */
@Suppress("UNCHECKED_CAST")
class GroupQrActionLambda : () -> Unit {

    /** 日历编辑页：校验并提交。 */
    constructor(
        eventId: Long,
        session: AccountSession,
        model: CalendarEditViewModel,
        draft: CalendarDraft,
        onBack: () -> Unit,
        onSaved: (Long) -> Unit,
    ) {
        // Slots for branch 1: field0 is the draft, field1 the view model, field2 the session,
        // field3 onSaved, field5 onBack, and time holds the event id, where 0 skips the
        // original-start comparison in invoke.
        this.classId = 1
        this.time = eventId
        this.field0 = draft
        this.field1 = model
        this.field2 = session
        this.field3 = onSaved
        this.field5 = onBack
    }

    /** 资料页：执行好友请求。 */
    constructor(
        onResult: (Long) -> Unit,
        session: AccountSession,
        userId: Long,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        error: MutableState<String?>,
    ) {
        // invoke has no explicit case for 4; this layout is read by its else arm.
        this.classId = 4
        this.field2 = onResult
        this.field3 = session
        this.time = userId
        this.field0 = scope
        this.field1 = busy
        this.field5 = error
    }

    /** 日程详情页的操作。 */
    constructor(
        scope: CoroutineScope,
        session: AccountSession,
        eventId: Long,
        onDone: () -> Unit,
        state: MutableState<Boolean>,
        state2: MutableState<Boolean>,
    ) {
        this.classId = 2
        this.field0 = scope
        this.field2 = session
        this.time = eventId
        this.field3 = onDone
        this.field1 = state
        this.field5 = state2
    }

    /** 收藏详情页：点按语音。 */
    constructor(
        taps: AudioTaps,
        favoriteId: Long,
        player: AudioPlayer,
        scope: CoroutineScope,
        content: JsonObject,
        media: MediaFiles,
    ) {
        this.classId = 3
        this.field1 = taps
        this.time = favoriteId
        this.field2 = player
        this.field0 = scope
        // field5 holds the favorite's JSON, and the "url" entry is read from it again on every
        // tap.
        this.field5 = content
        this.field3 = media
    }

    /** 群二维码页：保存到相册。 */
    constructor(
        scope: CoroutineScope,
        saving: MutableState<Boolean>,
        card: GraphicsLayer,
        media: MediaFiles,
        groupId: Long,
        cacheDir: File?,
    ) {
        this.classId = 0
        this.field0 = scope
        this.field1 = saving
        this.field2 = card
        this.field3 = media
        this.time = groupId
        this.field5 = cacheDir
    }

    /**
     * Fixed at construction and used only to pick the invoke branch; any value other than 0 to 3
     * reaches the friend-request arm.
     */
    private val classId: Int
    private var field0: Any? = null
    private var field1: Any? = null
    private var field2: Any? = null
    private var field3: Any? = null
    private var field5: Any? = null
    /**
     * The only Long slot, holding whichever id the chosen branch needs: group, event, favorite or
     * user.
     */
    private var time: Long = 0

    override fun invoke() {
        when (this.classId) {
            0 -> {
                val saving = field1 as MutableState<Boolean>
                // Set synchronously before the launch so the saving state shows at once;
                // saveGroupQr clears it in its finally block.
                saving.value = true
                val groupId = time
                val cacheDir = field5 as File?
                val card = field2 as GraphicsLayer
                val media = field3 as MediaFiles
                (field0 as CoroutineScope).launch {
                    saveGroupQr(card, media, groupId, cacheDir, saving)
                }
            }

            1 -> {
                // Read once so every range check below compares against the same instant.
                val now = System.currentTimeMillis()
                val eventId = time
                val draft = field0 as CalendarDraft
                val model = field1 as CalendarEditViewModel
                val startAt = draft.startAt
                // 编辑已有日程且开始时间未改动时，不检查开始时间范围。
                val original = model.original
                // Example: when editing event 7 whose original start equals draft.startAt,
                // checkStart is false, so an old start date still saves; a new event (id 0) is
                // always range-checked.
                val checkStart = eventId == 0L || original == null || startAt != original.startAt
                // Checks run in order and only the first failing message is shown, so a blank
                // title with end before start reports just the title.
                val error = when {
                    draft.title.isBlank() -> "请填写主题"
                    draft.endAt <= startAt -> "结束时间要晚于开始时间"
                    // 2_678_400_000 ms is 31 × 86,400,000, so a span of exactly 31 days passes and
                    // one millisecond more fails.
                    draft.endAt - startAt > 2_678_400_000L -> "日程最长 31 天"
                    // The allowed window runs from now minus 365 days (31_536_000_000 ms) to now
                    // plus 730 days (63_072_000_000 ms), both ends inclusive.
                    checkStart && (startAt < now - 31_536_000_000L || startAt > now + 63_072_000_000L) ->
                        "开始时间要在一年前到两年后之间"
                    // Repeated ids are not counted: 101 entries with one duplicate still pass.
                    draft.attendeeIds.distinct().size > 100 -> "参与人最多 100 人"
                    else -> null
                }
                if (error != null) {
                    Toasts.show(error)
                    // On any validation error nothing is submitted and model.saving is left as it
                    // was.
                    return
                }
                model.saving = true
                val session = field2 as AccountSession
                val location = draft.location
                    ?.takeUnless { it.name.isBlank() }
                    ?.let { it.copy(name = it.name.trim(), address = it.address.trim()) }
                // Title is trimmed, notes only lose trailing whitespace, reminders are
                // deduplicated and capped at the first three, attendees are deduplicated with the
                // current user removed, and meeting is forced off for all-day events. The 100
                // limit above counts the user, so 100 distinct ids including the user pass and 99
                // are sent.
                val input = CalendarInput(
                    draft.title.trim(),
                    draft.startAt,
                    draft.endAt,
                    draft.allDay,
                    location,
                    draft.notes.trimEnd(),
                    draft.reminders.distinct().take(3),
                    ArrayList(draft.attendeeIds.distinct().filter { it != session.userId }),
                    draft.meeting && !draft.allDay,
                )
                val onSaved = field3 as (Long) -> Unit
                val onBack = field5 as () -> Unit
                // Launched in the session's scope on the main dispatcher, not in a scope captured
                // from the screen as the other branches are.
                session.scope.launch(Dispatchers.Main) {
                    SubmitCoroutine(eventId, session, input, model, onSaved, onBack).invoke()
                }
            }

            2 -> {
                val session = field2 as AccountSession
                val state = field1 as MutableState<Boolean?>
                val state2 = field5 as MutableState<Boolean?>
                val eventId = time
                val onDone = field3 as () -> Unit
                (field0 as CoroutineScope).launch {
                    retryCalendarEventLoad(session, eventId, onDone, state, state2)
                }
            }

            3 -> {
                val url = favoriteDetailStr("url", field5 as JsonObject)
                val favoriteId = time
                val player = field2 as AudioPlayer
                val taps = field1 as AudioTaps
                // tap decides from the negated favorite id, the url and whether the player is
                // playing: Stop halts playback, Ignore does nothing, and Sign starts
                // playSignedAudio with the returned step.
                when (val step = taps.tap(-favoriteId, url, player.playing.value)) {
                    AudioTaps.Step.Stop -> player.stop()
                    AudioTaps.Step.Ignore -> Unit
                    is AudioTaps.Step.Sign -> {
                        val media = field3 as MediaFiles
                        (field0 as CoroutineScope).launch {
                            playSignedAudio(media, url, taps, step, player, favoriteId)
                        }
                    }
                }
            }

            else -> {
                // The error and busy states go to profileRun, and the friend request runs as its
                // action block.
                val onResult = field2 as (Long) -> Unit
                val session = field3 as AccountSession
                val userId = time
                profileRun(
                    field0 as CoroutineScope,
                    field5 as MutableState<String?>,
                    field1 as MutableState<Boolean>,
                ) {
                    session.friends.request(userId, "")
                    onResult(userId)
                }
            }
        }
    }

}
