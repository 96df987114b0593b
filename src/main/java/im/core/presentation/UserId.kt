package im.core.presentation

/** 用户 id。 */
typealias UserId = Long
