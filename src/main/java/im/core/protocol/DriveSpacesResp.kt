/*
 * Describes a serializable drive-spaces response; only personal is required, and getAll flattens
 * the spaces into one ordered list.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DriveSpacesResp(
    val personal: DriveSpace,
    val teams: List<DriveSpace> = emptyList(),
    val tenant: DriveTenantUsage = DriveTenantUsage(),
    val kb: DriveSpace? = null,
    val corp: DriveSpace? = null,
) {
    /** Get all spaces in a flat list */
    fun getAll(): ArrayList<DriveSpace> {
        // Corp space as first-layer (replacing personal)
        val corpSpace = corp ?: personal
        // Order is corp (or personal when corp is null), then kb if present, then teams.
        val all = ArrayList<DriveSpace>()
        all.add(corpSpace)
        kb?.let { all.add(it) }
        all.addAll(teams)
        return all
    }
}
