package im.core.presentation

/** 一次校验在本机上怎么证明。 */
enum class VerifyStep { SIGN, ENROLL, RESET, CHECK, NEED_LOCK }
