/*
 * Bundles a list of apps with two lists of bot user IDs, which default to empty.
 */
package im.data.network

import im.core.model.WorkbenchApp

data class AppList(
    val apps: List<WorkbenchApp>,
    /** User IDs of the system bots. */
    val systemBotUserIds: List<Long> = emptyList(),
    /** User IDs of the security bots. */
    val securityBotUserIds: List<Long> = emptyList(),
)
