package im.core.presentation

/** 校验被取消或已失败（提示已给出），调用方安静地结束。 */
class VerifyAborted : Exception("verify aborted")
