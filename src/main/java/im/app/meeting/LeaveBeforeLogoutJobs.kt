/*
 * Collects the jobs a logout must await: any abandoned request and the leave job.
 */
package im.app.meeting

import kotlinx.coroutines.Job

/**
 * 退出登录前的清理: 放弃进行中的请求并离开当前会议, 返回调用方需要 join 的 job.
 */
internal fun leaveBeforeLogoutJobs(manager: MeetingManager): List<Job> {
    val abandoned = manager.abandonRequest()
    // Read before leave() so the phase checked is the one before leaving.
    val leaving = manager._state.value
    val lastJob = if (leaving == null) null else {
        manager.leave()
        val lastLeave: Job? = manager.lastLeave
        // LOST 状态下不等待 leave job
        if (leaving.phase == MeetingManager.Phase.LOST) null else lastLeave
    }
    return listOfNotNull(abandoned, lastJob)
}
