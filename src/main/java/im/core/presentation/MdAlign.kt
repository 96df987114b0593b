package im.core.presentation

/** 表格列的对齐方式。 */
enum class MdAlign { START, CENTER, END }
