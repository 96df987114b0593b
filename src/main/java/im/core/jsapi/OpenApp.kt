/*
 * The outcome of parsing an open-app request: a target with a numeric app id and a path, or a
 * reason it is invalid.
 */
package im.core.jsapi

object OpenApp {

    /** 解析后的打开目标。 */
    data class Target(val appId: Long, val path: String)

    /** 解析结果。 */
    sealed interface Parsed {
        data class Ok(val target: Target) : Parsed
        data class Invalid(val reason: String) : Parsed
    }
}
