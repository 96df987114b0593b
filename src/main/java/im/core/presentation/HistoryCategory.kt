/*
 * Lists the chat-history category tabs; each tab carries its route kind.
 */
package im.core.presentation

/** 聊天记录的分类页；[param] 是路由里的 kind。 */
enum class HistoryCategory(val param: String) {
    MEDIA("media"), FILE("file"), LINK("link"), LOCATION("location"),
}
