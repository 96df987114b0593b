/*
 * Holds optional profile fields, each defaulting to null, so an instance can carry any subset.
 */
package im.data.network

data class ProfileEdit(
    val avatar: String? = null,
    val name: String? = null,
    val gender: Int? = null,
    val signature: String? = null,
    val email: String? = null,
    val tel: String? = null,
)
