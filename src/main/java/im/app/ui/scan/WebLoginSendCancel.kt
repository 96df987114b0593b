package im.app.ui.scan

import im.core.model.ImLog
import im.data.network.AppApi
import java.util.concurrent.CancellationException

// 发取消，尽力而为：失败只记日志。
internal suspend fun webLoginSendCancel(api: AppApi, appId: Long, code: String) {
    try {
        api.webLoginCancel(appId, code)
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        ImLog.sink.log('W', "WebLogin", "web login cancel failed", e)
    }
}
