/*
 * Holds the row shapes for the assistant-app permission list: per-app read and write entries.
 */
package im.core.presentation

import im.core.protocol.AssistantApp

object AssistantAppsUi {
    /** 一个 App 的权限块：应用及其读、写条目。 */
    data class Block(
        val app: AssistantApp,
        val reads: ArrayList<Any?>,
        val writes: ArrayList<Any?>,
    )

    /** 一个写动作行：标题与是否为危险操作。 */
    data class Write(val title: String, val danger: Boolean)
}
