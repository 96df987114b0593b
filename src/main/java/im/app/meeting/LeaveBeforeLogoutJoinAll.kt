/*
 * Suspends until every job in the given list has completed.
 */
package im.app.meeting

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

internal suspend fun leaveBeforeLogoutJoinAll(jobs: List<Job>) {
    jobs.joinAll()
}
