package im.core.presentation

/** 我在一场会议里的状态；[MeetingRules.exitReason] 按声明次序取文案。 */
enum class MeetingSelfState { JOINED_HERE, JOINED_ELSEWHERE, LEFT, INVITED, REMOVED, REQUESTING, NONE }
