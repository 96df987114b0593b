/*
 * Adapts a single MutableState into a one-argument callback whose behaviour is chosen by the fixed
 * kind code. Most branches cast the argument, sometimes transform it, and write it into the state,
 * returning Unit. Branches 0 and 3 instead consume a pending action from the state. Branches 1, 6
 * and 28 read the state and return a value from it. The state is typed Any?, so each kind assumes
 * a particular stored type, and pairing a kind with the wrong state fails with a
 * ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.call

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import coil3.compose.AsyncImagePainter
import im.app.ui.chat.EmojiTab
import im.app.ui.components.Toasts
import im.core.model.GroupMember
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.model.User
import im.core.model.WorkbenchApp
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.AssistantTaskDraft
import im.core.presentation.AssistantUi
import im.core.presentation.Markdown
import im.core.presentation.MessageMenu
import im.core.presentation.PageBlocksFunction
import im.core.presentation.Size
import im.core.protocol.AssistantTurn
import im.core.protocol.ProtocolJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.ui.geometry.Size as GeometrySize

/**
 * kind never changes after construction, so an instance always runs the same branch, and its state
 * is read and written only by that branch.
 */
class CallActivityKtExternalSyntheticLambda3(
    private val state: MutableState<Any?>,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        when (kind) {
          0 -> {
              val granted = arg as Boolean
              // The pending action is taken and the state cleared before it runs, so a later
              // result cannot run it a second time; a denied result drops the action and passes a
              // fixed message to Toasts.show.
              val pending = state.value as Function0<*>?
              state.value = null
              if (granted) {
                  pending?.invoke()
              } else {
                  Toasts.show("\u9700\u8981\u76f8\u673a\u6743\u9650\u624d\u80fd\u6253\u5f00\u6444\u50cf\u5934")
              }
              return Unit
          }
          1 -> {
              val member = arg as GroupMember
              // Looks up the member's User in the map held in state; a missing key, a null entry
              // or a null namePinyin all yield an empty string.
              val user = (state.value as Map<*, *>)[member.userId] as User?
              return user?.namePinyin ?: ""
          }
          2 -> {
              state.value = arg as String
              return Unit
          }
          3 -> {
              val granted = arg as Boolean
              val pending = state.value as Function0<*>?
              state.value = null
              if (granted) {
                  pending?.invoke()
              } else {
                  Toasts.show(
                      "\u9700\u8981\u5b58\u50a8\u6743\u9650\u624d\u80fd\u4fdd\u5b58\uff0c\u53ef\u4ee5\u5728\u7cfb\u7edf\u8bbe\u7f6e\u91cc\u6253\u5f00")
              }
              return Unit
          }
          4 -> {
              state.value = arg as Long
              return Unit
          }
          5 -> {
              state.value = arg as Long
              return Unit
          }
          6 -> {
              arg as Density
              // The Density argument is only cast; the result is always the IntOffset currently
              // stored, so the returned offset follows the state.
              return state.value as IntOffset
          }
          7 -> {
              val painterState = arg as AsyncImagePainter.State
              // Stores true only for a Success state; every other painter state stores false.
              state.value = painterState is AsyncImagePainter.State.Success
              return Unit
          }
          8 -> {
              // Branches 8, 9, 10, 16 and 19 store the text returned by AssistantMemoryUi.clamp,
              // each with its own first argument: 10, 20, 500, 30 and 1000.
              state.value = AssistantMemoryUi.clamp(10, arg as String)
              return Unit
          }
          9 -> {
              state.value = AssistantMemoryUi.clamp(20, arg as String)
              return Unit
          }
          10 -> {
              state.value = AssistantMemoryUi.clamp(500, arg as String)
              return Unit
          }
          11 -> {
              state.value = arg as Boolean
              return Unit
          }
          12 -> {
              state.value = arg as String
              return Unit
          }
          13 -> {
              state.value = arg as AssistantMemoryUi.Category?
              return Unit
          }
          14 -> {
              val turn = arg as AssistantTurn
              // Collects the n of every cite on the turn; matches of AssistantUi.CITE in the
              // plain-text answer are then rewritten by a replacer given that set, and the result
              // is trimmed.
              val citeNumbers = turn.cites.map { it.n }.toSet()
              val plain = Markdown.plain(turn.answer, emptyList())
              val blank = PageBlocksFunction(2, citeNumbers)
              var text = AssistantUi.CITE.replace(plain) { blank(it) as String }.trim()
              // Split into chunks of at most 5000 code points, preferring a line break past the halfway mark.
              val chunks = ArrayList<String>()
              while (text.isNotEmpty()) {
                  if (text.codePointCount(0, text.length) <= 5000) {
                      chunks.add(text)
                      break
                  }
                  // Worked case: 12000 code points with the last newline before the cut at code
                  // point 4000. end starts at the 5000th code point, and that newline passes the
                  // 2500 check, so the first chunk ends at 4000. The loop then continues on the
                  // rest, with its leading newlines stripped.
                  var end = text.offsetByCodePoints(0, 5000)
                  // offsetByCodePoints keeps surrogate pairs whole; a newline at index 0, or one
                  // before 2500 code points, is ignored, leaving a hard cut at 5000.
                  val lineBreak = text.lastIndexOf('\n', end - 1)
                  if (lineBreak > 0 && text.codePointCount(0, lineBreak) >= 2500) {
                      end = lineBreak
                  }
                  val chunk = text.substring(0, end).trimEnd()
                  // A chunk that is only whitespace is skipped, yet text still advances past it,
                  // so the loop cannot stall.
                  if (chunk.isNotEmpty()) {
                      chunks.add(chunk)
                  }
                  text = text.substring(end).trimStart('\n')
              }
              // If the answer reduces to nothing, only a toast is shown and the state is left
              // unchanged.
              if (chunks.isEmpty()) {
                  Toasts.show("\u6ca1\u6709\u53ef\u8f6c\u53d1\u7684\u5185\u5bb9")
              } else {
                  state.value = chunks.mapIndexed { index, chunk ->
                      val content = JsonObject(linkedMapOf<String, JsonElement>("text" to JsonPrimitive(chunk))).toString()
                      Message(
                          0L, 0L, 0L, "assistant-" + turn.id + "-" + index, 0L, "text", content, emptyList(), 0L,
                          MessageStatus.NORMAL, SendStatus.SENT, 0, "", 0L, 0L, 0, null, "")
                  }
              }
              return Unit
          }
          15 -> {
              // Stores whether this element or one of its children holds focus.
              state.value = (arg as FocusStateImpl).hasFocus
              return Unit
          }
          16 -> {
              val text = arg as String
              val draft = state.value as AssistantTaskDraft
              state.value = draft.copy(AssistantMemoryUi.clamp(30, text))
              return Unit
          }
          17 -> {
              val day = arg as Int
              val draft = state.value as AssistantTaskDraft
              val weekDays = draft.weekDays
              // Toggles the day: a present day is removed and an absent one added, so a second tap
              // undoes the first.
              state.value = draft.copy(
                  weekDays = if (weekDays.contains(day)) weekDays - day else weekDays + day)
              return Unit
          }
          18 -> {
              val day = arg as Int
              val draft = state.value as AssistantTaskDraft
              val monthDays = draft.monthDays
              // Same toggle as branch 17, applied to monthDays.
              state.value = draft.copy(
                  monthDays = if (monthDays.contains(day)) monthDays - day else monthDays + day)
              return Unit
          }
          19 -> {
              val text = arg as String
              val draft = state.value as AssistantTaskDraft
              // Rebuilds the draft with every other field carried over by position and only the
              // seventh replaced by the clamped text.
              state.value = draft.copy(
                  draft.component1(), draft.component2(), draft.component3(), draft.weekDays,
                  draft.monthDays, draft.component6(), AssistantMemoryUi.clamp(1000, text))
              return Unit
          }
          20 -> {
              state.value = arg as AsyncImagePainter.State
              return Unit
          }
          21 -> {
              state.value = arg as String
              return Unit
          }
          22 -> {
              state.value = arg as String
              return Unit
          }
          23 -> {
              state.value = arg as String
              return Unit
          }
          24 -> {
              state.value = arg as EmojiTab
              return Unit
          }
          25 -> {
              // The argument is ignored; any call sets the flag to true, and this class never sets
              // it back.
              state.value = true
              return Unit
          }
          26 -> {
              state.value = arg as String
              return Unit
          }
          27 -> {
              val painterState = arg as AsyncImagePainter.State
              // Record the image's intrinsic size once, as soon as it is known.
              if ((state.value as Size).width == 0) {
                  val success = painterState as? AsyncImagePainter.State.Success
                  val intrinsic: GeometrySize? = success?.painter?.intrinsicSize
                  // Unspecified or non-positive sizes are skipped, so the width stays 0 and a
                  // later Success can still fill it in. Floats are truncated, so 1079.6 by 720.9
                  // is stored as 1079 by 720.
                  if (intrinsic != null &&
                      intrinsic != GeometrySize.Unspecified &&
                      intrinsic.width > 0f &&
                      intrinsic.height > 0f) {
                      state.value = Size(intrinsic.width.toInt(), intrinsic.height.toInt())
                  }
              }
              return Unit
          }
          28 -> {
              val message = arg as Message
              var canSend = false
              // Returns true only for a card without a callback whose app_id matches an app in the
              // stored list that has the message.send.user scope; every other message returns
              // false.
              if (message.type == "card") {
                  val content = message.content
                  if (!MessageMenu.cardHasCallback(content)) {
                      // A parse failure, a non-object root, a missing or non-primitive app_id, or
                      // text that is not a Long all give 0L; app_id given as 42 or as the string
                      // "42" both give 42.
                      val appId = runCatching {
                          val element = ProtocolJson.parseToJsonElement(content)
                          val appIdElement = (element as? JsonObject)?.get("app_id")
                          (appIdElement as? JsonPrimitive)?.content?.toLongOrNull()
                      }.getOrNull() ?: 0L
                      @Suppress("UNCHECKED_CAST")
                      val apps = state.value as List<WorkbenchApp>
                      canSend = apps.any { it.appId == appId && it.scopes.contains("message.send.user") }
                  }
              }
              return canSend
          }
          else -> {
              // Any other kind stores the first 500 chars of the string; take counts UTF-16 chars,
              // not code points.
              state.value = (arg as String).take(500)
              return Unit
          }
        }
    }
}
