package im.app.ui.container

import im.data.network.AuthCodeDto

/** 叠放的一个应用：应用 id、路径及其授权码。 */
class StackedApp(val appId: Long, val path: String, val code: AuthCodeDto)
