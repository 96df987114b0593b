package im.core.presentation

/** 登录方式：短信验证码或密码。 */
enum class LoginMode { SMS, PASSWORD }
