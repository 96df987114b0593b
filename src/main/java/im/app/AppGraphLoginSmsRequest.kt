package im.app

import im.data.network.AuthApi

/** The SMS-code login request. */
internal suspend fun AuthApi.loginSmsRequest(
    phone: String,
    code: String,
) = loginSms(phone, code)
