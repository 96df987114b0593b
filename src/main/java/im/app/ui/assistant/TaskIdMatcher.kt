/*
 * A predicate that matches any task whose id equals the target task's id.
 */
package im.app.ui.assistant

import im.core.protocol.AssistantTask

class TaskIdMatcher(
    private val target: AssistantTask,
    private val classId: Int,
) : (AssistantTask) -> Boolean {
    override fun invoke(task: AssistantTask): Boolean = task.id == target.id
}
