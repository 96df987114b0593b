package im.core.presentation

/** 行内样式；渲染按声明次序（ordinal）取样式。 */
enum class MdStyle { BOLD, ITALIC, STRIKE, CODE, LINK, MENTION }
