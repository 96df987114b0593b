/*
 * Writes a pulled organization snapshot to local storage unless it is older than the stored
 * version, then records the sync time and the new version.
 */
package im.core.sync

import im.data.room.RoomImDatabase

internal suspend fun pullSnapshotApplied(
    repository: OrgRepository,
    acceptOlder: Boolean,
    snapshot: OrgSnapshot,
): Boolean {
    // 版本守卫:除非 acceptOlder,版本号小于本地的快照整份跳过,不落库。
    val ver = snapshot.version
    // A missing or non-numeric stored version becomes null and never blocks; with local 5,
    // snapshot 4 is skipped but snapshot 5 is applied.
    val local = (repository.db as RoomImDatabase).kv.get("org_version")?.toLongOrNull()
    if ((!acceptOlder) && (local != null) && (ver < local)) return false
    (repository.db as RoomImDatabase).org.replaceAll(snapshot.departments, snapshot.users, snapshot.memberships)
    (repository.db as RoomImDatabase).kv.put("org_synced_at", System.currentTimeMillis().toString())
    (repository.db as RoomImDatabase).kv.put("org_version", ver.toString())
    return true
}
