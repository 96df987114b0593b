/*
 * Holds three more schema steps, 7→8, 8→9 and 9→10, with the selector choosing the SQL as in
 * RoomMigration1To2. In ALL_MIGRATIONS they sit between that class's steps 6→7 and 10→11.
 */
package im.data.room

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// One class serves several schema steps; classId picks the step's SQL.
class RoomMigration7To8(
    startVersion: Int,
    endVersion: Int,
    private val classId: Int
) : Migration(startVersion, endVersion) {

    override fun migrate(database: SupportSQLiteDatabase) {
        when (classId) {
            // Step 7→8; announcements are indexed by published_at, and read_at, acked_at and
            // expire_at default to 0.
            0 -> {
                database.execSQL("CREATE TABLE IF NOT EXISTS `announcement` (`announcement_id` INTEGER NOT NULL, `source` TEXT NOT NULL, `source_name` TEXT NOT NULL DEFAULT '', `publisher_name` TEXT NOT NULL DEFAULT '', `title` TEXT NOT NULL, `body` TEXT NOT NULL, `level` INTEGER NOT NULL DEFAULT 1, `published_at` INTEGER NOT NULL, `expire_at` INTEGER NOT NULL DEFAULT 0, `read_at` INTEGER NOT NULL DEFAULT 0, `acked_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`announcement_id`))")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_announcement_published_at` ON `announcement` (`published_at`)")
            }
            1 -> {
                // Step 8→9. group_info is rebuilt into a table of exactly these twelve columns.
                // The copy selects avatar_member_ids, which step 5→6 added, and any column not
                // listed is lost at the drop.
                database.execSQL("CREATE TABLE IF NOT EXISTS `group_info_v9` (`group_id` INTEGER NOT NULL, `cid` INTEGER NOT NULL, `name` TEXT NOT NULL, `owner_id` INTEGER NOT NULL, `notice` TEXT NOT NULL DEFAULT '', `type` INTEGER NOT NULL DEFAULT 1, `member_count` INTEGER NOT NULL DEFAULT 0, `mute_all` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 1, `members_synced_at` INTEGER NOT NULL DEFAULT 0, `avatar_member_ids` TEXT NOT NULL DEFAULT '', `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`group_id`))")
                database.execSQL("INSERT INTO group_info_v9 (group_id, cid, name, owner_id, notice, type, member_count, mute_all, status, members_synced_at, avatar_member_ids, updated_at) SELECT group_id, cid, name, owner_id, notice, type, member_count, mute_all, status, members_synced_at, avatar_member_ids, updated_at FROM group_info")
                database.execSQL("DROP TABLE group_info")
                database.execSQL("ALTER TABLE group_info_v9 RENAME TO group_info")
            }
            else -> {
                // Step 9→10, also reached by any selector other than 0 or 1, which in
                // ALL_MIGRATIONS is only 2. Every existing user starts as kind 1 with no tenant.
                database.execSQL("ALTER TABLE user ADD COLUMN `kind` INTEGER NOT NULL DEFAULT 1")
                database.execSQL("ALTER TABLE user ADD COLUMN `tenant_id` INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE user ADD COLUMN `tenant_name` TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE user ADD COLUMN `tenant_kind` INTEGER NOT NULL DEFAULT 1")
                // Users with main_dept_id 0 become kind 2: a row with main_dept_id 0 ends as kind
                // 2, while one with 15 stays kind 1.
                database.execSQL("UPDATE user SET kind = 2 WHERE main_dept_id = 0")
                database.execSQL("CREATE TABLE IF NOT EXISTS `tenant_link` (`link_id` INTEGER NOT NULL, `tenant_id` INTEGER NOT NULL, `tenant_name` TEXT NOT NULL DEFAULT '', `tenant_kind` INTEGER NOT NULL DEFAULT 1, `direction` TEXT NOT NULL DEFAULT 'down', `member_ids` TEXT NOT NULL DEFAULT '', `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`link_id`))")
                // The same two org keys are also removed by RoomMigration1To2's steps 4→5, 6→7 and
                // 15→16.
                database.execSQL("DELETE FROM kv WHERE key IN ('org_synced_at','org_version')")
            }
        }
    }
}
