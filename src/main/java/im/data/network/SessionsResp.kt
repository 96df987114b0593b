/*
 * Session-list response where a missing items field decodes as an empty list instead of failing.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SessionsResp(
    val items: List<LoginSessionDto> = emptyList(),
    // Account-level phone-side mute; null when the field is absent.
    val phoneMute: Boolean? = null,
)
