/*
 * The update half of the shared upsert adapters: the same columns as DaoInsertAdapter, set by the
 * row's primary key, which is bound once more after the SET list. classId picks the table:
 * 1 announcement, 3 calendar_event, 4 conversation, 5 drive_transfer, 6 favorite, 14 user,
 * 15 message_reaction.
 */
package im.data.room;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.sqlite.SQLiteStatement;

/**
 * Room calls createQuery for the SQL and bind for each entity; both switch on the same classId, so
 * a column added to one table must change its SET list here, the matching insert binder and the
 * key index in bind together.
 */
public final class DaoUpdateAdapter<T> extends EntityDeleteOrUpdateAdapter<T> {
    /**
     * Fixed at construction; T must be the entity class of the table it names, since bind casts to
     * that class without a check.
     */
    public final int classId;

    public DaoUpdateAdapter(int classId) {
        this.classId = classId;
    }

    @Override
    protected String createQuery() {
        // The WHERE placeholder's index is the SET column count plus one: announcement has 12 SET
        // columns, so its key is parameter 13.
        switch (classId) {
            case 1:
                return "UPDATE `announcement` SET `announcement_id` = ?,`source` = ?,`source_name` = ?,`publisher_name` = ?,`title` = ?,`body` = ?,`level` = ?,`published_at` = ?,`expire_at` = ?,`read_at` = ?,`acked_at` = ?,`cover_url` = ? WHERE `announcement_id` = ?";
            case 3:
                return "UPDATE `calendar_event` SET `event_id` = ?,`organizer_id` = ?,`title` = ?,`start_at` = ?,`end_at` = ?,`all_day` = ?,`meeting` = ?,`location` = ?,`notes` = ?,`reminders` = ?,`attendees` = ?,`my_rsvp` = ?,`updated_at` = ? WHERE `event_id` = ?";
            case 4:
                // 28 SET columns from cid to archive_days, so the cid in the WHERE clause is
                // parameter 29, the index bind writes it to.
                return "UPDATE `conversation` SET `cid` = ?,`type` = ?,`peer_id` = ?,`group_id` = ?,`synced_seq` = ?,`min_seq` = ?,`remote_max_seq` = ?,`min_visible_seq` = ?,`retained_from_seq` = ?,`has_more_history` = ?,`read_seq` = ?,`peer_read_seq` = ?,`mention_seq` = ?,`is_top` = ?,`is_muted` = ?,`is_deleted` = ?,`is_member` = ?,`marked_unread` = ?,`version` = ?,`last_msg_seq` = ?,`last_msg_ts` = ?,`last_msg_summary` = ?,`last_msg_status` = ?,`draft` = ?,`draft_ts` = ?,`updated_at` = ?,`left_locally` = ?,`archive_days` = ? WHERE `cid` = ?";
            case 5:
                return "UPDATE `drive_transfer` SET `task_id` = ?,`direction` = ?,`state` = ?,`local_path` = ?,`name` = ?,`size` = ?,`parent_id` = ?,`on_conflict` = ?,`hold_id` = ?,`sha256` = ?,`object_key` = ?,`upload_id` = ?,`parts` = ?,`node_id` = ?,`version_id` = ?,`done_bytes` = ?,`error_code` = ?,`created_at` = ?,`updated_at` = ? WHERE `task_id` = ?";
            case 6:
                return "UPDATE `favorite` SET `favorite_id` = ?,`type` = ?,`content` = ?,`src_cid` = ?,`src_seq` = ?,`src_conv_type` = ?,`src_conv_name` = ?,`src_sender_id` = ?,`src_sender_name` = ?,`src_ts` = ?,`created_at` = ? WHERE `favorite_id` = ?";
            case 14:
                return "UPDATE `user` SET `user_id` = ?,`name` = ?,`name_pinyin` = ?,`name_initials` = ?,`avatar` = ?,`phone` = ?,`main_dept_id` = ?,`status` = ?,`role` = ?,`updated_at` = ?,`im_id` = ?,`gender` = ?,`signature` = ?,`email` = ?,`tel` = ?,`kind` = ?,`tenant_id` = ?,`tenant_name` = ?,`tenant_kind` = ?,`work_status` = ? WHERE `user_id` = ?";
            default:
                // Every classId without its own case lands here, not only 15, and reaction rows
                // are matched on both cid and msg_seq.
                return "UPDATE `message_reaction` SET `cid` = ?,`msg_seq` = ?,`reactions` = ?,`updated_at` = ? WHERE `cid` = ? AND `msg_seq` = ?";
        }
    }

    @Override
    protected void bind(SQLiteStatement statement, T entity) {
        switch (classId) {
            case 1: {
                AnnouncementEntity e = (AnnouncementEntity) entity;
                DaoInsertAdapter.bindAnnouncement(statement, e);
                // After the insert binder fills the SET placeholders, the announcement id goes to
                // 13 for the WHERE clause; a different index would leave the key placeholder
                // unbound or misplaced.
                statement.bindLong(13, e.getAnnouncementId());
                // Each case returns because Java switch cases fall through; without it the
                // announcement would go on to be cast to CalendarEventEntity.
                return;
            }
            case 3: {
                CalendarEventEntity e = (CalendarEventEntity) entity;
                DaoInsertAdapter.bindCalendar(statement, e);
                statement.bindLong(14, e.getEventId());
                return;
            }
            case 4: {
                ConversationEntity e = (ConversationEntity) entity;
                DaoInsertAdapter.bindConversation(statement, e);
                statement.bindLong(29, e.getCid());
                return;
            }
            case 5: {
                DriveTransferEntity e = (DriveTransferEntity) entity;
                DaoInsertAdapter.bindDriveTransfer(statement, e);
                // task_id is text, so unlike the other tables' numeric keys it is bound with
                // bindText, at 20 after 19 SET columns.
                statement.bindText(20, e.getTaskId());
                return;
            }
            case 6: {
                FavoriteEntity e = (FavoriteEntity) entity;
                DaoInsertAdapter.bindFavorite(statement, e);
                statement.bindLong(12, e.getFavoriteId());
                return;
            }
            case 14: {
                UserEntity e = (UserEntity) entity;
                DaoInsertAdapter.bindUser(statement, e);
                statement.bindLong(21, e.getUserId());
                return;
            }
            default: {
                ReactionEntity e = (ReactionEntity) entity;
                DaoInsertAdapter.bindReaction(statement, e);
                // The composite key is bound in WHERE order, cid at 5 then msg_seq at 6, after the
                // four SET columns.
                statement.bindLong(5, e.getCid());
                statement.bindLong(6, e.getMsgSeq());
            }
        }
    }
}
