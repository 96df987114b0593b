package im.app.media

/** The kinds of chat files the storage page groups by. */
enum class ChatFileKind(val label: String) {
    IMAGE("图片"),
    VIDEO("视频"),
    FILE("文件"),
    VOICE("语音"),
}
