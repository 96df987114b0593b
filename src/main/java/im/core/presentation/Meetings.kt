package im.core.presentation

import java.time.ZoneId

/**
 * 会议相关的时间一律按这个时区算。
 */
val MEETING_ZONE: ZoneId =
    ZoneId.of("Asia/Shanghai")
