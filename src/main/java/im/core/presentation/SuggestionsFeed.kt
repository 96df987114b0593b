/*
 * Holds the assistant home page's suggested questions and whether the server is still generating
 * them.
 */
package im.core.presentation

import im.core.protocol.AssistantHome

/** 助手首页的推荐问题；服务端还在生成时轮询。 */
class SuggestionsFeed {
    var items: List<*> = emptyList<Any>()
    var pending = false
    var polls = 0

    /** 收下首页回复：轮询到的回复只在带来了推荐时替换现有的。 */
    fun apply(home: AssistantHome, polled: Boolean) {
        // A polled reply with no suggestions keeps the current list. The pending flag, however, is
        // always taken from the reply.
        if (!polled || home.suggestions.isNotEmpty()) items = home.suggestions
        pending = home.suggestionsPending
    }

    companion object {
        const val POLL_INTERVAL = 3_000L
    }
}
