/*
 * Runs one schema upgrade step by executing a fixed list of SQL statements, chosen by the selector
 * given at construction; ALL_MIGRATIONS builds one instance per version pair. Most steps add a NOT
 * NULL column with a default so existing rows stay valid, create a table or index, or clear and
 * reset kv entries. Where a table must lose or reshape columns, the step creates a new table,
 * copies the kept columns, drops the old table and renames the new one into place. Later steps
 * rely on columns and tables that earlier ones made, so the order in ALL_MIGRATIONS is binding.
 */
package im.data.room

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// One class serves many schema steps; classId picks the step's SQL.
class RoomMigration1To2(
    startVersion: Int,
    endVersion: Int,
    private val classId: Int
) : Migration(startVersion, endVersion) {

    /**
     * Statements run one after another on the same connection, and execSQL throws on a failing
     * statement, so nothing later in a block runs after an earlier statement fails.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        when (classId) {
            // Block 0 is step 1→2. Existing messages get local_flags 0, and the composite key of
            // group_member allows one row per user per group.
            0 -> {
                database.execSQL("ALTER TABLE message ADD COLUMN local_flags INTEGER NOT NULL DEFAULT 0")
                database.execSQL("CREATE TABLE IF NOT EXISTS group_member (group_id INTEGER NOT NULL, user_id INTEGER NOT NULL, role INTEGER NOT NULL DEFAULT 1, nickname TEXT NOT NULL DEFAULT '', joined_at INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(group_id, user_id))")
            }
            // Step 10→11; relies on the group_member table created in step 1→2.
            1 -> database.execSQL("ALTER TABLE group_member ADD COLUMN `muted_until` INTEGER NOT NULL DEFAULT 0")
            2 -> database.execSQL("ALTER TABLE conversation ADD COLUMN `retained_from_seq` INTEGER NOT NULL DEFAULT 0")
            // Step 12→13. The two columns are added before the table is emptied, so after this
            // step app holds no rows carrying the 0 and '[]' defaults.
            3 -> {
                database.execSQL("ALTER TABLE app ADD COLUMN `bot_user_id` INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE app ADD COLUMN `menu` TEXT NOT NULL DEFAULT '[]'")
                database.execSQL("DELETE FROM app")
            }
            // Step 13→14; existing announcements get an empty cover_url.
            4 -> database.execSQL("ALTER TABLE announcement ADD COLUMN `cover_url` TEXT NOT NULL DEFAULT ''")
            5 -> {
                // Step 14→15. Start and end times get separate indexes, so a lookup filtered on
                // either bound alone can use one of them.
                database.execSQL("CREATE TABLE IF NOT EXISTS `calendar_event` (`event_id` INTEGER NOT NULL, `organizer_id` INTEGER NOT NULL, `title` TEXT NOT NULL, `start_at` INTEGER NOT NULL, `end_at` INTEGER NOT NULL, `all_day` INTEGER NOT NULL DEFAULT 0, `location` TEXT NOT NULL DEFAULT '', `notes` TEXT NOT NULL DEFAULT '', `reminders` TEXT NOT NULL DEFAULT '[]', `attendees` TEXT NOT NULL DEFAULT '[]', `my_rsvp` INTEGER NOT NULL DEFAULT 0, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`event_id`))")
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_calendar_start` ON `calendar_event` (`start_at`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_calendar_end` ON `calendar_event` (`end_at`)")
            }
            6 -> {
                // Step 15→16. Besides adding the column, this removes the org_synced_at and
                // org_version kv entries; steps 4→5 and 6→7 and RoomMigration7To8's 9→10 remove
                // the same two keys.
                database.execSQL("ALTER TABLE user ADD COLUMN `work_status` TEXT NOT NULL DEFAULT ''")
                database.execSQL("DELETE FROM kv WHERE key IN ('org_synced_at','org_version')")
            }
            7 -> {
                // Step 16→17; favorites are keyed by favorite_id and indexed by created_at.
                database.execSQL("CREATE TABLE IF NOT EXISTS `favorite` (`favorite_id` INTEGER NOT NULL, `type` TEXT NOT NULL, `content` TEXT NOT NULL, `src_cid` INTEGER NOT NULL, `src_seq` INTEGER NOT NULL, `src_conv_type` INTEGER NOT NULL, `src_conv_name` TEXT NOT NULL DEFAULT '', `src_sender_id` INTEGER NOT NULL, `src_sender_name` TEXT NOT NULL DEFAULT '', `src_ts` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`favorite_id`))")
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_favorite_created` ON `favorite` (`created_at`)")
            }
            // Step 17→18; adds a second homepage column beside the homepage_url created in step
            // 2→3.
            8 -> database.execSQL("ALTER TABLE app ADD COLUMN `pc_homepage_url` TEXT NOT NULL DEFAULT ''")
            // Step 18→19. transcript has neither NOT NULL nor a default, so every existing message
            // holds NULL there and readers of this column must allow null.
            9 -> database.execSQL("ALTER TABLE message ADD COLUMN `transcript` TEXT")
            // Step 19→20; the step 32→33 rebuild of group_info copies tenant_kind, so these values
            // survive it.
            10 -> database.execSQL("ALTER TABLE group_info ADD COLUMN `tenant_kind` INTEGER NOT NULL DEFAULT 1")
            // Step 20→21. The step 32→33 rebuild of group_info does not list bots, so this column
            // and its contents are gone from version 33 on.
            11 -> database.execSQL("ALTER TABLE group_info ADD COLUMN `bots` TEXT NOT NULL DEFAULT '[]'")
            12 -> {
                // Step 21→22; the calendar_version kv entry is deleted outright rather than set to
                // a value.
                database.execSQL("ALTER TABLE calendar_event ADD COLUMN `meeting` INTEGER NOT NULL DEFAULT 0")
                database.execSQL("DELETE FROM kv WHERE key = 'calendar_version'")
            }
            13 -> {
                database.execSQL("ALTER TABLE conversation ADD COLUMN `marked_unread` INTEGER NOT NULL DEFAULT 0")
                // Step 22→23. UPDATE only changes a row that already exists: if no conv_version
                // entry is stored, this inserts nothing and the key stays absent. Steps 23→24 and
                // 30→31 repeat the same reset.
                database.execSQL("UPDATE kv SET value = '0' WHERE key = 'conv_version'")
            }
            14 -> {
                // Step 23→24. The step 33→34 rebuilds remove again everything thread-related that
                // is added here: the two message columns, idx_msg_thread, the two conversation
                // main_no columns and the thread table.
                database.execSQL("ALTER TABLE message ADD COLUMN `thread_root_seq` INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE message ADD COLUMN `main_no` INTEGER NOT NULL DEFAULT 0")
                // Seeds main_no from the sequence number: a row with msg_seq 57 gets main_no 57,
                // while a row with msg_seq 0 or below keeps the default 0.
                database.execSQL("UPDATE message SET main_no = msg_seq WHERE msg_seq > 0")
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_msg_thread` ON `message` (`cid`, `thread_root_seq`, `msg_seq`)")
                database.execSQL("ALTER TABLE conversation ADD COLUMN `last_main_no` INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE conversation ADD COLUMN `read_main_no` INTEGER NOT NULL DEFAULT 0")
                // thread holds one row per root message in a conversation, keyed by (cid,
                // root_seq).
                database.execSQL("CREATE TABLE IF NOT EXISTS `thread` (`cid` INTEGER NOT NULL, `root_seq` INTEGER NOT NULL, `reply_count` INTEGER NOT NULL DEFAULT 0, `last_reply_seq` INTEGER NOT NULL DEFAULT 0, `last_reply_at` INTEGER NOT NULL DEFAULT 0, `last_repliers` TEXT NOT NULL DEFAULT '[]', `followed` INTEGER NOT NULL DEFAULT 0, `unread` INTEGER NOT NULL DEFAULT 0, `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`cid`, `root_seq`))")
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_thread_followed` ON `thread` (`cid`, `followed`, `last_reply_at`)")
                database.execSQL("UPDATE kv SET value = '0' WHERE key = 'conv_version'")
            }
            15 -> {
                // Step 24→25. Dropping message in step 33→34 removes these indexes along with the
                // table, which is why that step creates them again under the same names.
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_msg_ts` ON `message` (`cid`, `ts`, `msg_seq`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_msg_type` ON `message` (`cid`, `msg_type`, `msg_seq`)")
            }
            // Step 25→26; one row per message, keyed by (cid, msg_seq), with reactions held as
            // text that defaults to '[]'.
            16 -> database.execSQL("CREATE TABLE IF NOT EXISTS `message_reaction` (`cid` INTEGER NOT NULL, `msg_seq` INTEGER NOT NULL, `reactions` TEXT NOT NULL DEFAULT '[]', `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`cid`, `msg_seq`))")
            17 -> {
                database.execSQL("ALTER TABLE thread ADD COLUMN `title` TEXT NOT NULL DEFAULT ''")
                // Step 26→27. INSERT OR REPLACE writes the flag whether or not the key already
                // exists, unlike the UPDATE used for conv_version; step 33→34 deletes this key
                // again.
                database.execSQL("INSERT OR REPLACE INTO kv (`key`, `value`) VALUES ('thread_repair', '1')")
            }
            // Step 27→28; the step 33→34 conversation rebuild copies left_locally forward.
            18 -> database.execSQL("ALTER TABLE conversation ADD COLUMN `left_locally` INTEGER NOT NULL DEFAULT 0")
            19 -> {
                // Step 28→29. message_gap keys a range by its start, so one conversation holds at
                // most one row per from_seq.
                database.execSQL("ALTER TABLE message ADD COLUMN `sig` TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE TABLE IF NOT EXISTS `message_gap` (`cid` INTEGER NOT NULL, `from_seq` INTEGER NOT NULL, `to_seq` INTEGER NOT NULL, `can_fill` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`cid`, `from_seq`))")
            }
            // Step 29→30. The step 32→33 conversation rebuild omits cur_bot_user_id, so this
            // column exists only at versions 30 through 32.
            20 -> database.execSQL("ALTER TABLE conversation ADD COLUMN `cur_bot_user_id` INTEGER NOT NULL DEFAULT 0")
            // Step 2→3. IF NOT EXISTS leaves an existing app table untouched, in which case its
            // columns come from whatever created it rather than from this statement.
            21 -> database.execSQL("CREATE TABLE IF NOT EXISTS app (app_id INTEGER NOT NULL, name TEXT NOT NULL, icon TEXT NOT NULL DEFAULT '', description TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', homepage_url TEXT NOT NULL, scopes TEXT NOT NULL DEFAULT '[]', domain_whitelist TEXT NOT NULL DEFAULT '[]', badge INTEGER NOT NULL DEFAULT 0, is_favorite INTEGER NOT NULL DEFAULT 0, favorite_sort INTEGER NOT NULL DEFAULT 0, sort INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(app_id))")
            22 -> {
                // Step 30→31; also resets conv_version, which again does nothing when the key is
                // absent.
                database.execSQL("ALTER TABLE conversation ADD COLUMN `archive_days` INTEGER NOT NULL DEFAULT 0")
                database.execSQL("UPDATE kv SET value = '0' WHERE key = 'conv_version'")
            }
            23 -> {
                // Step 31→32. Transfer tasks are keyed by a text task_id, and the (state,
                // created_at) index serves lookups by state in creation order.
                database.execSQL("CREATE TABLE IF NOT EXISTS `drive_transfer` (`task_id` TEXT NOT NULL, `direction` INTEGER NOT NULL, `state` INTEGER NOT NULL, `local_path` TEXT NOT NULL, `name` TEXT NOT NULL, `size` INTEGER NOT NULL, `parent_id` INTEGER NOT NULL DEFAULT 0, `on_conflict` TEXT NOT NULL DEFAULT '', `hold_id` INTEGER NOT NULL DEFAULT 0, `sha256` TEXT NOT NULL DEFAULT '', `object_key` TEXT NOT NULL DEFAULT '', `upload_id` TEXT NOT NULL DEFAULT '', `parts` TEXT NOT NULL DEFAULT '[]', `node_id` INTEGER NOT NULL DEFAULT 0, `version_id` INTEGER NOT NULL DEFAULT 0, `done_bytes` INTEGER NOT NULL DEFAULT 0, `error_code` INTEGER NOT NULL DEFAULT 0, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`task_id`))")
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_drive_transfer_state` ON `drive_transfer` (`state`, `created_at`)")
            }
            24 -> {
                // Step 32→33. conversation is rebuilt rather than altered: create the new shape,
                // copy the listed columns, drop the old table, rename the new one. The copy must
                // come before the drop, or every row is lost. The index is created again because
                // DROP TABLE takes the old one with it.
                database.execSQL("CREATE TABLE IF NOT EXISTS `conversation_v33` (`cid` INTEGER NOT NULL, `type` INTEGER NOT NULL, `peer_id` INTEGER NOT NULL DEFAULT 0, `group_id` INTEGER NOT NULL DEFAULT 0, `synced_seq` INTEGER NOT NULL DEFAULT 0, `min_seq` INTEGER NOT NULL DEFAULT 0, `remote_max_seq` INTEGER NOT NULL DEFAULT 0, `min_visible_seq` INTEGER NOT NULL DEFAULT 0, `retained_from_seq` INTEGER NOT NULL DEFAULT 0, `has_more_history` INTEGER NOT NULL DEFAULT 1, `read_seq` INTEGER NOT NULL DEFAULT 0, `peer_read_seq` INTEGER NOT NULL DEFAULT 0, `mention_seq` INTEGER NOT NULL DEFAULT 0, `is_top` INTEGER NOT NULL DEFAULT 0, `is_muted` INTEGER NOT NULL DEFAULT 0, `is_deleted` INTEGER NOT NULL DEFAULT 0, `is_member` INTEGER NOT NULL DEFAULT 1, `marked_unread` INTEGER NOT NULL DEFAULT 0, `version` INTEGER NOT NULL DEFAULT 0, `last_msg_seq` INTEGER NOT NULL DEFAULT 0, `last_msg_ts` INTEGER NOT NULL DEFAULT 0, `last_msg_summary` TEXT NOT NULL DEFAULT '', `last_msg_status` INTEGER NOT NULL DEFAULT 1, `draft` TEXT NOT NULL DEFAULT '', `draft_ts` INTEGER NOT NULL DEFAULT 0, `updated_at` INTEGER NOT NULL DEFAULT 0, `last_main_no` INTEGER NOT NULL DEFAULT 0, `read_main_no` INTEGER NOT NULL DEFAULT 0, `left_locally` INTEGER NOT NULL DEFAULT 0, `archive_days` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`cid`))")
                database.execSQL("INSERT INTO conversation_v33 (`cid`, `type`, `peer_id`, `group_id`, `synced_seq`, `min_seq`, `remote_max_seq`, `min_visible_seq`, `retained_from_seq`, `has_more_history`, `read_seq`, `peer_read_seq`, `mention_seq`, `is_top`, `is_muted`, `is_deleted`, `is_member`, `marked_unread`, `version`, `last_msg_seq`, `last_msg_ts`, `last_msg_summary`, `last_msg_status`, `draft`, `draft_ts`, `updated_at`, `last_main_no`, `read_main_no`, `left_locally`, `archive_days`) SELECT `cid`, `type`, `peer_id`, `group_id`, `synced_seq`, `min_seq`, `remote_max_seq`, `min_visible_seq`, `retained_from_seq`, `has_more_history`, `read_seq`, `peer_read_seq`, `mention_seq`, `is_top`, `is_muted`, `is_deleted`, `is_member`, `marked_unread`, `version`, `last_msg_seq`, `last_msg_ts`, `last_msg_summary`, `last_msg_status`, `draft`, `draft_ts`, `updated_at`, `last_main_no`, `read_main_no`, `left_locally`, `archive_days` FROM conversation")
                database.execSQL("DROP TABLE conversation")
                database.execSQL("ALTER TABLE conversation_v33 RENAME TO conversation")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_is_deleted_is_top_last_msg_ts` ON `conversation` (`is_deleted`, `is_top`, `last_msg_ts`)")
                // group_info gets the same rebuild; bots is left out of both column lists, so its
                // data is discarded at the drop.
                database.execSQL("CREATE TABLE IF NOT EXISTS `group_info_v33` (`group_id` INTEGER NOT NULL, `cid` INTEGER NOT NULL, `name` TEXT NOT NULL, `owner_id` INTEGER NOT NULL, `notice` TEXT NOT NULL DEFAULT '', `type` INTEGER NOT NULL DEFAULT 1, `member_count` INTEGER NOT NULL DEFAULT 0, `mute_all` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 1, `members_synced_at` INTEGER NOT NULL DEFAULT 0, `avatar_member_ids` TEXT NOT NULL DEFAULT '', `tenant_kind` INTEGER NOT NULL DEFAULT 1, `updated_at` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`group_id`))")
                database.execSQL("INSERT INTO group_info_v33 (`group_id`, `cid`, `name`, `owner_id`, `notice`, `type`, `member_count`, `mute_all`, `status`, `members_synced_at`, `avatar_member_ids`, `tenant_kind`, `updated_at`) SELECT `group_id`, `cid`, `name`, `owner_id`, `notice`, `type`, `member_count`, `mute_all`, `status`, `members_synced_at`, `avatar_member_ids`, `tenant_kind`, `updated_at` FROM group_info")
                database.execSQL("DROP TABLE group_info")
                database.execSQL("ALTER TABLE group_info_v33 RENAME TO group_info")
                database.execSQL("DELETE FROM kv WHERE key IN ('chat_bots', 'sub_bots', 'ask_auto_opened')")
            }
            25 -> {
                // Step 33→34. message is rebuilt without thread_root_seq and main_no, and local_id
                // becomes INTEGER PRIMARY KEY AUTOINCREMENT. That makes SQLite create
                // sqlite_sequence if it does not exist yet, so the statements below can use it.
                database.execSQL("CREATE TABLE IF NOT EXISTS `message_v34` (`local_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cid` INTEGER NOT NULL, `msg_seq` INTEGER NOT NULL DEFAULT 0, `msg_id` INTEGER NOT NULL DEFAULT 0, `client_msg_id` TEXT NOT NULL, `sender_id` INTEGER NOT NULL, `msg_type` TEXT NOT NULL, `content` TEXT NOT NULL, `mention_ids` TEXT NOT NULL DEFAULT '', `reply_to_seq` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 1, `send_status` INTEGER NOT NULL DEFAULT 1, `attempts` INTEGER NOT NULL DEFAULT 0, `upload_state` INTEGER NOT NULL DEFAULT 0, `local_path` TEXT NOT NULL DEFAULT '', `error_code` INTEGER NOT NULL DEFAULT 0, `ts` INTEGER NOT NULL DEFAULT 0, `created_at` INTEGER NOT NULL, `local_flags` INTEGER NOT NULL DEFAULT 0, `transcript` TEXT, `sig` TEXT NOT NULL DEFAULT '')")
                // Copying explicit local_id values keeps every message's id, and SQLite records
                // the largest copied id as the new table's counter.
                database.execSQL("INSERT INTO message_v34 (`local_id`, `cid`, `msg_seq`, `msg_id`, `client_msg_id`, `sender_id`, `msg_type`, `content`, `mention_ids`, `reply_to_seq`, `status`, `send_status`, `attempts`, `upload_state`, `local_path`, `error_code`, `ts`, `created_at`, `local_flags`, `transcript`, `sig`) SELECT `local_id`, `cid`, `msg_seq`, `msg_id`, `client_msg_id`, `sender_id`, `msg_type`, `content`, `mention_ids`, `reply_to_seq`, `status`, `send_status`, `attempts`, `upload_state`, `local_path`, `error_code`, `ts`, `created_at`, `local_flags`, `transcript`, `sig` FROM message")
                // If message was empty, nothing was copied and no counter row exists yet, so one
                // is added at 0; the NOT EXISTS guard prevents a second row when the copy already
                // made one.
                database.execSQL("INSERT INTO sqlite_sequence (name, seq) SELECT 'message_v34', 0 WHERE NOT EXISTS (SELECT 1 FROM sqlite_sequence WHERE name = 'message_v34')")
                // Raises the new counter to at least the old table's, so ids handed out before are
                // never reused, even those of deleted rows. Example: the old counter is 500 and
                // the largest surviving local_id is 480; the copy leaves 480, this sets 500, and
                // the next message gets 501. With no old counter row, IFNULL gives 0 and the
                // copied value stands. This must run before message is dropped, since dropping a
                // table also drops its counter row.
                database.execSQL("UPDATE sqlite_sequence SET seq = MAX(seq, IFNULL((SELECT seq FROM sqlite_sequence WHERE name = 'message'), 0)) WHERE name = 'message_v34'")
                database.execSQL("DROP TABLE message")
                database.execSQL("ALTER TABLE message_v34 RENAME TO message")
                // The unique index is built after the copy, so if any two rows share (cid,
                // client_msg_id), creating it fails and the step stops.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_cid_client_msg_id` ON `message` (`cid`, `client_msg_id`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_cid_msg_seq` ON `message` (`cid`, `msg_seq`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_message_send_status_created_at` ON `message` (`send_status`, `created_at`)")
                // Recreates the two step 24→25 indexes that DROP TABLE message removed.
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_msg_ts` ON `message` (`cid`, `ts`, `msg_seq`)")
                database.execSQL("CREATE INDEX IF NOT EXISTS `idx_msg_type` ON `message` (`cid`, `msg_type`, `msg_seq`)")
                // conversation is rebuilt again, this time without last_main_no and read_main_no.
                database.execSQL("CREATE TABLE IF NOT EXISTS `conversation_v34` (`cid` INTEGER NOT NULL, `type` INTEGER NOT NULL, `peer_id` INTEGER NOT NULL DEFAULT 0, `group_id` INTEGER NOT NULL DEFAULT 0, `synced_seq` INTEGER NOT NULL DEFAULT 0, `min_seq` INTEGER NOT NULL DEFAULT 0, `remote_max_seq` INTEGER NOT NULL DEFAULT 0, `min_visible_seq` INTEGER NOT NULL DEFAULT 0, `retained_from_seq` INTEGER NOT NULL DEFAULT 0, `has_more_history` INTEGER NOT NULL DEFAULT 1, `read_seq` INTEGER NOT NULL DEFAULT 0, `peer_read_seq` INTEGER NOT NULL DEFAULT 0, `mention_seq` INTEGER NOT NULL DEFAULT 0, `is_top` INTEGER NOT NULL DEFAULT 0, `is_muted` INTEGER NOT NULL DEFAULT 0, `is_deleted` INTEGER NOT NULL DEFAULT 0, `is_member` INTEGER NOT NULL DEFAULT 1, `marked_unread` INTEGER NOT NULL DEFAULT 0, `version` INTEGER NOT NULL DEFAULT 0, `last_msg_seq` INTEGER NOT NULL DEFAULT 0, `last_msg_ts` INTEGER NOT NULL DEFAULT 0, `last_msg_summary` TEXT NOT NULL DEFAULT '', `last_msg_status` INTEGER NOT NULL DEFAULT 1, `draft` TEXT NOT NULL DEFAULT '', `draft_ts` INTEGER NOT NULL DEFAULT 0, `updated_at` INTEGER NOT NULL DEFAULT 0, `left_locally` INTEGER NOT NULL DEFAULT 0, `archive_days` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`cid`))")
                database.execSQL("INSERT INTO conversation_v34 (`cid`, `type`, `peer_id`, `group_id`, `synced_seq`, `min_seq`, `remote_max_seq`, `min_visible_seq`, `retained_from_seq`, `has_more_history`, `read_seq`, `peer_read_seq`, `mention_seq`, `is_top`, `is_muted`, `is_deleted`, `is_member`, `marked_unread`, `version`, `last_msg_seq`, `last_msg_ts`, `last_msg_summary`, `last_msg_status`, `draft`, `draft_ts`, `updated_at`, `left_locally`, `archive_days`) SELECT `cid`, `type`, `peer_id`, `group_id`, `synced_seq`, `min_seq`, `remote_max_seq`, `min_visible_seq`, `retained_from_seq`, `has_more_history`, `read_seq`, `peer_read_seq`, `mention_seq`, `is_top`, `is_muted`, `is_deleted`, `is_member`, `marked_unread`, `version`, `last_msg_seq`, `last_msg_ts`, `last_msg_summary`, `last_msg_status`, `draft`, `draft_ts`, `updated_at`, `left_locally`, `archive_days` FROM conversation")
                database.execSQL("DROP TABLE conversation")
                database.execSQL("ALTER TABLE conversation_v34 RENAME TO conversation")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_is_deleted_is_top_last_msg_ts` ON `conversation` (`is_deleted`, `is_top`, `last_msg_ts`)")
                // IF EXISTS keeps the drop from failing when thread is already absent.
                database.execSQL("DROP TABLE IF EXISTS thread")
                database.execSQL("DELETE FROM kv WHERE key = 'thread_repair'")
            }
            26 -> {
                // Step 3→4; friend holds one row per user and friend_request one row per
                // request_id.
                database.execSQL("CREATE TABLE IF NOT EXISTS friend (user_id INTEGER NOT NULL, remark TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(user_id))")
                database.execSQL("CREATE TABLE IF NOT EXISTS friend_request (request_id INTEGER NOT NULL, from_user_id INTEGER NOT NULL, to_user_id INTEGER NOT NULL, message TEXT NOT NULL DEFAULT '', status INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(request_id))")
            }
            27 -> {
                // Step 4→5. role must exist before step 6→7, whose copy into user_v7 selects it.
                database.execSQL("ALTER TABLE user ADD COLUMN role INTEGER NOT NULL DEFAULT 1")
                database.execSQL("DELETE FROM kv WHERE `key` IN ('org_synced_at', 'org_version')")
            }
            // Step 5→6. avatar_member_ids must exist before RoomMigration7To8's 8→9 rebuild and
            // this class's 32→33 rebuild, since both copy it.
            28 -> database.execSQL("ALTER TABLE group_info ADD COLUMN avatar_member_ids TEXT NOT NULL DEFAULT ''")
            else -> {
                // Step 6→7. Any selector without its own branch also lands here, which in
                // ALL_MIGRATIONS is only 29. user is rebuilt with five new columns, but the copy
                // lists only the ten older ones, so im_id, gender, signature, email and tel start
                // at their defaults. The index is created after the rename so it sits on the final
                // user table.
                database.execSQL("CREATE TABLE IF NOT EXISTS `user_v7` (`user_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `name_pinyin` TEXT NOT NULL DEFAULT '', `name_initials` TEXT NOT NULL DEFAULT '', `avatar` TEXT NOT NULL DEFAULT '', `phone` TEXT NOT NULL DEFAULT '', `main_dept_id` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 1, `role` INTEGER NOT NULL DEFAULT 1, `updated_at` INTEGER NOT NULL DEFAULT 0, `im_id` TEXT NOT NULL DEFAULT '', `gender` INTEGER NOT NULL DEFAULT 0, `signature` TEXT NOT NULL DEFAULT '', `email` TEXT NOT NULL DEFAULT '', `tel` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`user_id`))")
                database.execSQL("INSERT INTO user_v7 (user_id, name, name_pinyin, name_initials, avatar, phone, main_dept_id, status, role, updated_at) SELECT user_id, name, name_pinyin, name_initials, avatar, phone, main_dept_id, status, role, updated_at FROM user")
                database.execSQL("DROP TABLE user")
                database.execSQL("ALTER TABLE user_v7 RENAME TO user")
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_user_name_pinyin` ON `user` (`name_pinyin`)")
                database.execSQL("DELETE FROM kv WHERE `key` IN ('org_synced_at', 'org_version')")
            }
        }
    }
}
