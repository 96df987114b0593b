/*
 * Fixed Chinese strings for the update sheet's titles and permission hint.
 */
package im.app.update

internal const val TITLE = "发现新版本"
internal const val FORCED_TITLE = "需要更新后才能继续使用"
internal const val PERMISSION_HINT = "请在系统设置里允许本应用「安装未知应用」，返回后会自动开始安装。"
