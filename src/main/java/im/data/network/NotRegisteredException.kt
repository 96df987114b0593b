package im.data.network

import im.core.model.ApiException
import im.core.model.SignupPending

/**
 * The account is not registered yet (`0x07E1`); carries the [pending] signup, if any.
 */
class NotRegisteredException(val pending: SignupPending?, detail: String) : ApiException(0x07E1, detail)
