package im.core.presentation

/** 文件选择器的来源页：聊天里的文件、已下载的文件。 */
enum class FilePickTab { CHAT, DOWNLOADS }
