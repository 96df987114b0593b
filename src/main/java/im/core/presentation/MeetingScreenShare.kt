package im.core.presentation

/** 会中屏幕共享。 */
object MeetingScreenShare {
    /** 共享的进度：先占共享位，再征得录屏同意，启动后才算共享中。 */
    enum class Stage { IDLE, SEATING, CONSENT, STARTING, SHARING }
}
