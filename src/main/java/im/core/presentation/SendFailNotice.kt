/*
 * Content's primary constructor is private, so callers must pass openCid before title and body.
 */
package im.core.presentation

/**
 * 发送失败消息的通知内容。
 */
class SendFailNotice {
    data class Content private constructor(val title: String, val body: String, val openCid: Long) {
        constructor(openCid: Long, title: String, body: String) : this(title, body, openCid)
    }
}
