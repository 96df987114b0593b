package im.core.presentation

/** 申请入会的结果。 */
enum class MeetingRequestOutcome { WAITING, ADMITTED, DENIED, TIMEOUT, ENDED, GONE, ELSEWHERE }
