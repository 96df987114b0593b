package im.core.presentation

/** 打开相册选择器的入口。 */
enum class PickEntry { CHAT_ALBUM, OTHER }
