package im.core.presentation

/** 注册提交失败后：回到登录页，或留在原页提示。 */
enum class SignupOutcome { BACK_TO_LOGIN, STAY }
