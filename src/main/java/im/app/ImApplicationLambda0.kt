/*
 * Starts an update check only when the graph's updater is enabled.
 */
package im.app

import im.app.update.AppUpdater

// 检查更新:仅在 updater 启用时进行
internal fun ImApplication.checkForUpdate() {
    val updater: AppUpdater = graph.updater
    if (updater.enabled) {
        updater.check(true)
    }
}
