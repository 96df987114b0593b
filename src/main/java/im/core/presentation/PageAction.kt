package im.core.presentation

/** 应用内页跳转意图，由平台层翻译成真正的导航。 */
sealed interface PageAction {
    /** 原生页，page 是路由键。 */
    data class Native(val page: String) : PageAction
    /** 外部网址。 */
    data class OpenUrl(val url: String) : PageAction
    /** 已装应用的深链：按 appId + path 打开。 */
    data class OpenApp(val appId: Long, val path: String) : PageAction
    /** 没有可用的跳转方式。 */
    data object Unsupported : PageAction
}
