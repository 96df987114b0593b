/*
 * Renders the body of an assistant task card into the caller's column. It shows a header row with
 * the flow-wrapped header and an enable switch, an optional prompt, one status line for the last
 * run and one for the next run, and a footer with the creation date and action buttons. Every time
 * is formatted in AssistantUi.BEIJING against the caller's now, given in epoch milliseconds. The
 * card holds no state and passes each callback straight to its control.
 */
package im.app.ui.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import im.app.ui.components.Divider
import im.app.ui.components.ImSwitch
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.AssistantUi
import im.core.presentation.TimeFormatter
import im.core.protocol.AssistantTask

import java.time.Instant
import java.time.temporal.ChronoUnit

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.TaskCardContent(
    task: AssistantTask,
    colors: ImColors,
    now: Long,
    onEnabled: (Boolean) -> Unit,
    onLastResult: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
  // The padded Column and the footer Row are emitted as siblings in the caller's ColumnScope, so
  // the footer sits outside the 16dp-padded block with its own tighter end padding.
  Column(Modifier.padding(horizontal = 16.dp)) {
    Row {
      FlowRow(
          modifier = Modifier.weight(1f),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalArrangement = Arrangement.spacedBy(6.dp)
      ) {
        TaskHeader(task, colors)
      }
      Spacer(Modifier.width(12.dp))
      Box(Modifier.size(36.dp, 22.dp), contentAlignment = Alignment.Center) {
        // The switch keeps its own size and is centred in the smaller slot
        Box(Modifier.requiredSize(48.dp)) {
          ImSwitch(task.enabled, onEnabled)
        }
      }
    }
    // Only an empty prompt is hidden; a whitespace-only prompt still takes a line.
    if (task.prompt.length > 0) {
      Text(
          task.prompt,
          Modifier.padding(top = 8.dp),
          color = colors.text3,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
          style = ImType.caption
      )
    }
    Spacer(Modifier.height(14.dp))

    // Any lastState outside these four, including an empty one, counts as never run, even when
    // lastAt is set.
    val label = when (task.lastState) {
      "ok" -> "成功"
      "failed" -> "失败"
      "missed" -> "已错过"
      "quota" -> "积分不足"
      else -> null
    }
    val lastLine = if (label == null) {
      AssistantUi.TaskLine(AssistantUi.TaskDot.NONE, "还没运行过")
    } else {
      // A failure note is attached only to non-ok runs, and a blank note becomes null. A lastAt of
      // zero or less drops the time and leaves only the prefix.
      val ok = task.lastState == "ok"
      val lastAt = task.lastAt
      AssistantUi.TaskLine(
          if (ok) AssistantUi.TaskDot.OK else AssistantUi.TaskDot.BAD,
          if (lastAt > 0L) "上次 " + TimeFormatter(AssistantUi.BEIJING).separator(lastAt, now) else "上次",
          label,
          if (ok) null else task.lastNote.trim().ifEmpty { null }
      )
    }
    TaskLineRow(lastLine, true)

    // Paused is checked first, so a disabled task shows paused even when nextAt is still set.
    val nextLine = if (!task.enabled) {
      AssistantUi.TaskLine(AssistantUi.TaskDot.NONE, "已暂停")
    } else if (task.nextAt <= 0L) {
      AssistantUi.TaskLine(AssistantUi.TaskDot.NONE, "已结束")
    } else {
      val zone = AssistantUi.BEIJING
      // This counts calendar dates in the Beijing zone, not 24-hour spans: now at 23:50 and nextAt
      // at 00:10 the next day gives 1, which shows tomorrow. A nextAt already past gives zero or
      // less and shows today.
      val days = ChronoUnit.DAYS.between(
          Instant.ofEpochMilli(now).atZone(zone).toLocalDate(),
          Instant.ofEpochMilli(task.nextAt).atZone(zone).toLocalDate()
      )
      AssistantUi.TaskLine(
          AssistantUi.TaskDot.NEXT,
          "下次 " + TimeFormatter(zone).until(task.nextAt, now),
          if (days < 1L) "今天" else if (days == 1L) "明天" else "还有 " + days + " 天"
      )
    }
    TaskLineRow(nextLine, false)
    Spacer(Modifier.height(12.dp))
    Divider()
  }
  Row(
      Modifier.fillMaxWidth().padding(start = 16.dp, end = 6.dp),
      verticalAlignment = Alignment.CenterVertically
  ) {
    // A missing creation time leaves empty text, which still takes the weighted space and keeps
    // the buttons right-aligned.
    val created = if (task.createdAt > 0L) {
      AssistantMemoryUi.date(task.createdAt, now, AssistantUi.BEIJING) + " 创建"
    } else {
      null
    }
    Text(
        created ?: "",
        Modifier.weight(1f),
        color = colors.text3,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = ImType.note
    )
    // The last-result button appears only when a positive session id exists to open.
    if (task.lastSessionId > 0L) {
      TaskButton("上次结果", colors.text2, onLastResult)
    }
    TaskButton("修改", colors.text2, onEdit)
    TaskButton("删除", colors.danger, onDelete)
  }
}
