/*
 * What the assistant's recovered pieces call that no file declares: the image viewer page of an
 * attachment, and the end of a hold-to-dictate take (the recording goes to dictation and the text
 * is appended to the input), the task card's header, run lines and buttons, and the
 * assistant apps' permission chips and groups.
 */
package im.app.ui.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import im.app.media.AudioRecorder
import im.app.ui.components.Toasts
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.AssistantUi
import im.core.protocol.AssistantTask
import im.core.presentation.HoldToTalk
import im.core.presentation.ViewerImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 附件图片的大图页：本地 uri 或平台 url。 */
internal fun aoyaImageOf(source: Any?): ViewerImage = ViewerImage(0L, 0L, source?.toString().orEmpty())

/** 结束一次按住说话：松手的录音交给语音识别，识别出的文字接在输入框后；太短的提示，取消的丢弃。 */
internal fun finishHoldToDictate(
    talk: HoldToTalk,
    recorder: AudioRecorder,
    vm: AssistantViewModel,
    phase: MutableState<HoldToTalk.Phase>,
    outcome: HoldToTalk.Outcome,
) {
    // The plain field on talk and the observed state are separate copies; both are set to IDLE
    // before the recorder is stopped so neither stays in a recording phase.
    talk.phase = HoldToTalk.Phase.IDLE
    phase.value = HoldToTalk.Phase.IDLE
    // Send stops the recorder with true and uses the returned file, doing nothing if it is null;
    // TooShort and every other outcome stop it with false, and only TooShort shows a toast.
    when (outcome) {
        is HoldToTalk.Outcome.Send -> recorder.stop(true)?.let { file ->
            vm.dictateJob?.cancel()
            // Launched in the view model's scope, so recognition continues after the composable
            // that started it is gone.
            vm.dictateJob = vm.viewModelScope.launch {
                vm.recognizing = true
                try {
                    // Only the file read is moved to the IO dispatcher; the dictate call itself
                    // runs in the launched coroutine's context.
                    val text = vm.account.dictate.dictate(withContext(Dispatchers.IO) { file.readBytes() })
                    // The result is appended with no separator, so an input of "明天" plus a result
                    // of "开会" becomes "明天开会"; a blank result leaves the input unchanged and shows
                    // a toast.
                    if (text.isBlank()) Toasts.show("没有听清，请再说一次") else vm.input += text
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a job replaced by a newer take ends as cancelled
                    // instead of reaching the failure toast below.
                    throw e
                } catch (e: Exception) {
                    Toasts.show("识别失败，请稍后再试")
                } finally {
                    // The flag is cleared only if this coroutine is still the stored job: when a
                    // newer take has replaced dictateJob, the newer job keeps recognizing set to
                    // true.
                    if (vm.dictateJob === coroutineContext[Job]) vm.recognizing = false
                    // Runs on success, failure and cancellation alike, so the recording file is
                    // removed in every case.
                    file.delete()
                }
            }
        }
        is HoldToTalk.Outcome.TooShort -> {
            recorder.stop(false)
            Toasts.show("说话时间太短")
        }
        else -> recorder.stop(false)
    }
}

/** 任务卡标题行：名称，右侧是规则说明。 */
@Composable
internal fun TaskHeader(task: AssistantTask, colors: ImColors) {
    // Both texts are emitted with no container of their own, so the caller's layout decides how
    // they sit.
    Text(task.name, color = colors.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
    Text(task.ruleText, color = colors.text3, style = ImType.caption, maxLines = 1)
}

/** 任务卡的一行运行情况：状态点、文字、右侧补充，失败原因另起一行。 */
@Composable
internal fun TaskLineRow(line: AssistantUi.TaskLine, first: Boolean) {
    val c = LocalImColors.current
    // Each of the four dot kinds maps to one theme color.
    val dot = when (line.dot) {
        AssistantUi.TaskDot.OK -> c.accent
        AssistantUi.TaskDot.BAD -> c.danger
        AssistantUi.TaskDot.NEXT -> c.link
        AssistantUi.TaskDot.NONE -> c.text5
    }
    // The first line gets no top padding, so the 6dp gap appears only between lines.
    Column(Modifier.padding(top = if (first) 0.dp else 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(8.dp))
            // The weighted text takes the remaining width, which keeps the side text pushed to the
            // right edge.
            Text(line.text, Modifier.weight(1f), color = c.text2, style = ImType.caption, maxLines = 1)
            // The side text is red only on BAD lines and grey on all others.
            if (line.side.isNotEmpty()) Text(line.side, color = if (line.dot == AssistantUi.TaskDot.BAD) c.danger else c.text3, style = ImType.caption)
        }
        // The 14dp start padding equals the 6dp dot plus the 8dp spacer, so the reason lines up
        // under the line's text.
        line.reason?.let { Text(it, Modifier.padding(start = 14.dp, top = 2.dp), color = c.text3, style = ImType.note, maxLines = 2, overflow = TextOverflow.Ellipsis) }
    }
}

/** 任务卡底部的文字按钮。 */
@Composable
internal fun TaskButton(text: String, color: Color, onClick: () -> Unit) {
    // Padding is applied after clickable, so the whole padded area, 10dp on every side, is the tap
    // target.
    Text(text, Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp), color = color, style = ImType.caption)
}

/** 应用权限里的一项：圆角小标签。 */
@Composable
internal fun ToolChip(text: String, background: Color, color: Color) {
    // Clipping comes before the background so the fill follows the 4dp corners.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(4.dp)).background(background).padding(horizontal = 8.dp, vertical = 3.dp),
        color = color, style = ImType.meta, maxLines = 1,
    )
}

/** 应用权限的一组：小标题下排一行行标签。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ToolGroup(title: String, content: @Composable () -> Unit) {
    val c = LocalImColors.current
    // Like the task header this emits no container; the title sits above a row of chips that wraps
    // onto new lines with 6dp gaps both ways.
    Text(title, Modifier.padding(top = 8.dp, bottom = 6.dp), color = c.text3, style = ImType.meta)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}
