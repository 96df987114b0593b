/*
 * Shows one feedback item from a FeedbackDetailViewModel created per feedback id, reading its
 * feedback and failed values to pick a failure view, a loading view or the details. The details
 * show the type label, status tag and creation time, then the written content and a wrapping row
 * of screenshot thumbnails. A reply section follows only when the reply text is not empty, with
 * its time when one is set. An effect keyed on the view model's gone value receives a state
 * holding the latest back action, so a missing feedback leads back through the current callback.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * One feedback item: its type, status and time, what was written and the screenshots, then the
 * reply when there is one. A feedback that no longer exists shows a toast and goes back.
 */
package im.app.ui.me.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.EmptyState
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.Section
import im.app.ui.components.sectionPageColor
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors

import im.core.presentation.TimeFormatter
import java.time.ZoneId

/** 反馈详情。 */
@Composable
fun FeedbackDetailScreen(session: AccountSession, id: Long, onBack: () -> Unit) {
    val colors = LocalImColors.current
    // The key includes the id, so different feedbacks under the same owner get separate view
    // models; the initializer runs only when that key has no view model yet.
    val vm = viewModel(key = "feedback-$id") { FeedbackDetailViewModel(session, id) }
    // Holds the latest onBack and is rewritten on each composition, so the effect, which restarts
    // only when vm.gone changes, never calls a stale callback.
    val onGone = remember { mutableStateOf(onBack) }
    onGone.value = onBack
    LaunchedEffect(vm.gone) { vm.checkFeedbackGone(onGone) }
    // Remembered once with the system time zone read at first composition.
    val formatter = remember { TimeFormatter(ZoneId.systemDefault()) }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("反馈详情", onBack)
        val f = vm.feedback
        when {
            // Failure is checked before feedback, so the error view wins even when a feedback has
            // already been loaded.
            vm.failed -> EmptyState(R.drawable.ic_cloud_off, "加载失败", "网络不可用，请稍后再试")
            f == null -> LoadingState()
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Section(first = true) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A type of 2 shows the suggestion label; every other value shows the
                        // problem label.
                        Text(if (f.type == 2) "功能建议" else "遇到问题", Modifier.weight(1f), color = colors.text, style = ImType.head)
                        FeedbackStatusTag(f.status, 0, currentComposer as ComposerImpl)
                    }
                    // The time is relative to the clock read during this composition, so it only
                    // updates when the screen recomposes.
                    Text(
                        formatter.listTime(f.createdAt, System.currentTimeMillis()),
                        Modifier.padding(horizontal = PAGE_GUTTER),
                        color = colors.text4,
                        style = ImType.caption,
                    )
                    // feedbackContentText returns a composable that is invoked right away inside
                    // the padded column.
                    Column(Modifier.padding(PAGE_GUTTER)) { feedbackContentText(f, colors)() }
                    if (f.images.isNotEmpty()) {
                        // Thumbnails are fixed at 88 with end and bottom padding, so they wrap
                        // onto new lines with even gaps.
                        FlowRow(Modifier.padding(start = PAGE_GUTTER, end = PAGE_GUTTER, bottom = 12.dp)) {
                            f.images.forEach { url ->
                                AsyncImage(url, null, Modifier.padding(end = 8.dp, bottom = 8.dp).size(88.dp))
                            }
                        }
                    }
                }
                if (f.reply.isNotEmpty()) {
                    Section(title = "回复") {
                        Column(Modifier.padding(PAGE_GUTTER)) {
                            feedbackReplyText(f, colors)()
                            // A reply time of zero or less is treated as unset, and no time line
                            // is shown.
                            if (f.repliedAt > 0) {
                                Text(formatter.listTime(f.repliedAt, System.currentTimeMillis()), Modifier.padding(top = 8.dp), color = colors.text4, style = ImType.caption)
                            }
                        }
                    }
                }
            }
        }
    }
}
