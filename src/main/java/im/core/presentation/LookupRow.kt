package im.core.presentation

import im.core.model.User

/** One row in the id lookup: a [user], whether it is the caller's own ([self]), its [tag]
    and an optional [note]. */
data class LookupRow(val user: User, val self: Boolean, val tag: String, val note: String?)
