/*
 * The assistant app permission blocks of GroupQr; they need AssistantApp.tools as AssistantAppTool
 * entries (title, kind).
 */
package im.core.presentation

import im.core.protocol.AssistantApp

/** 助手可用应用的权限块：读的列名称，写的带上是否危险。 */
fun GroupQr.blocks(apps: List<AssistantApp>): List<AssistantAppsUi.Block> = apps.map { app ->
    AssistantAppsUi.Block(
        app,
        app.tools.filter { it.kind == "read" }.mapTo(ArrayList()) { it.title },
        app.tools.filter { it.kind != "read" }.mapTo(ArrayList()) { AssistantAppsUi.Write(it.title, it.kind == "danger") },
    )
}
