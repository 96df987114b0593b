/*
 * What the assistant pages call that AssistantApi and AssistantTaskEdit do not declare: updating
 * one memory with the version it was loaded at, and checking a task draft before it is saved.
 */
package im.app.ui.assistant

import im.core.presentation.AssistantTaskDraft
import im.core.presentation.AssistantTaskEdit
import im.core.protocol.AssistantMemory
import im.core.protocol.AssistantTaskRule
import im.data.network.AssistantApi
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 修改一条记忆；[ver] 为读到它时的版本，服务端据此判断是否被别处改过。 */
internal suspend fun AssistantApi.updateMemory(
    memoryId: Long,
    kind: String,
    kindName: String,
    title: String,
    text: String,
    pinned: Boolean,
    ver: Int,
): AssistantMemory = http.put(
    "/assistant/memories/$memoryId",
    buildJsonObject {
        // The memory id goes in the path, and these six fields form the body of the PUT request.
        put("kind", kind)
        put("kind_name", kindName)
        put("title", title)
        put("text", text)
        put("pinned", pinned)
        put("ver", ver)
    },
    AssistantMemory.serializer(),
)

/**
 * 校验任务草稿：名称与要做的事不能为空，每周 / 每月须选日子；通过则给出要提交的名称、规则与内容。
 * 规则的日期只对「一次」有意义，日子只对每周 / 每月有意义。
 */
internal fun AssistantTaskEdit.save(d: AssistantTaskDraft): AssistantTaskEdit.Save = when {
    // The checks run in order and the first failure wins: a draft with both the name and the
    // prompt blank gets only "请输入任务名称".
    d.name.isBlank() -> AssistantTaskEdit.Save.Invalid("请输入任务名称")
    d.prompt.isBlank() -> AssistantTaskEdit.Save.Invalid("请输入要做的事")
    // Only weekly and monthly drafts need chosen days; any other kind skips these checks.
    d.kind == "weekly" && d.weekDays.isEmpty() -> AssistantTaskEdit.Save.Invalid("请选择星期")
    // When every check passes, the name and prompt are trimmed and the time is formatted as HH:mm
    // (9:05 becomes "09:05"). The days are sorted and turned into strings, so {15, 1} becomes
    // ["1", "15"].
    d.kind == "monthly" && d.monthDays.isEmpty() -> AssistantTaskEdit.Save.Invalid("请选择日期")
    else -> AssistantTaskEdit.Save.Submit(
        d.name.trim(),
        AssistantTaskRule(
            d.kind,
            d.time.format(DateTimeFormatter.ofPattern("HH:mm")),
            if (d.kind == "once") d.date.toString() else "",
            when (d.kind) {
                "weekly" -> d.weekDays.sorted().map { it.toString() }
                "monthly" -> d.monthDays.sorted().map { it.toString() }
                else -> emptyList()
            },
        ),
        d.prompt.trim(),
    )
}
