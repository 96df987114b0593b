/*
 * Each case is one kind of scanned content and carries only the fields needed to act on it.
 */
package im.core.presentation

/**
 * 扫码分类。
 */
sealed interface ScanTarget {
    data class WebLogin(val appId: Long, val code: String) : ScanTarget

    data class Web(val url: String) : ScanTarget

    /**
     * Unlike the other cases, code is nullable here, so a person target may come without one.
     */
    data class Person(val userId: Long, val code: String?) : ScanTarget

    data class App(val appId: Long, val path: String) : ScanTarget

    data class Group(val code: String) : ScanTarget

    data class Login(val code: String) : ScanTarget

    data class Text(val text: String) : ScanTarget

    data class Migrate(val text: String) : ScanTarget
}
