package im.app.ui.scan

import android.content.Context
import androidx.compose.runtime.MutableState
import com.huawei.hmf.tasks.a.`j$d`
import im.app.AccountSession
import im.app.AppGraphLambdas
import im.app.ui.meeting.rememberMeetingEntryEntry
import im.app.ui.meeting.rememberMeetingEntryRun

// 工作台会议入口：构造取数逻辑后交给 rememberMeetingEntryRun 执行。
internal class WebLoginMeetingEntryAction(
    private val session: AccountSession,
    private val appId: Long,
    private val helper: `j$d`,
    private val onFinish: () -> Unit,
    private val version: MutableState<Int>,
    private val openUrl: MutableState<WebOpenUrl?>,
    private val context: Context,
    private val error: MutableState<String?>,
    private val running: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val entry = rememberMeetingEntryEntry(session, appId, helper, onFinish, version)
        rememberMeetingEntryRun(
            session,
            openUrl,
            context,
            error,
            running,
            entry,
            AppGraphLambdas(appId, version, session, 6),
        )
    }
}
