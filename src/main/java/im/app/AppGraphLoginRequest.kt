package im.app

import im.data.network.AuthApi

/** The password login request. */
internal suspend fun AuthApi.loginRequest(
    phone: String,
    password: String,
) = login(phone, password)
