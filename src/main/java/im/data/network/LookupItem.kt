/*
 * Pairs a core User model with a self flag for one lookup entry.
 */
package im.data.network

import im.core.model.User

data class LookupItem(
    val user: User,
    val self: Boolean,
)
