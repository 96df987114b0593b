package im.core.presentation

/** 会话列表的筛选。 */
enum class ConversationFilter { ALL, SINGLE, GROUP, APPS, MENTIONS }
