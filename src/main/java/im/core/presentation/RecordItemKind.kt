package im.core.presentation

/** 合并转发的聊天记录里一条的显示种类。 */
enum class RecordItemKind { TEXT, IMAGE, VIDEO, FILE, AUDIO, LOCATION, CARD, CHAT_RECORD, UNSUPPORTED }
