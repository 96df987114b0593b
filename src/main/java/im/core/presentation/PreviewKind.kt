package im.core.presentation

/** 文件预览用哪种查看器。 */
enum class PreviewKind { IMAGE, VIDEO, AUDIO, PDF, TEXT, CONVERT, NONE }
