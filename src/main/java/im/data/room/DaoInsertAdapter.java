/*
 * The insert half of the upsert adapters the DAO implementations share. classId picks the table:
 * 1 announcement, 3 calendar_event, 4 conversation, 5 drive_transfer, 6 favorite, 14 department,
 * 15 user_department, 16 user, 17 message_reaction. bind copies every column of the entity into
 * the statement in the column order of createQuery.
 */
package im.data.room;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

/**
 * One class serves every listed table by switching on classId in both createQuery and bind. T is
 * not checked against classId, so an adapter handed an entity of another table fails with a
 * ClassCastException in bind.
 */
public final class DaoInsertAdapter<T> extends EntityInsertAdapter<T> {
    /**
     * Both switches read this field, and it is fixed at construction, so an adapter keeps one
     * table for its whole life.
     */
    public final int classId;

    /**
     * No check is made on classId: any value other than 1, 3, 4, 5, 6, 14, 15 and 16 selects
     * message_reaction in both switches.
     */
    public DaoInsertAdapter(int classId) {
        this.classId = classId;
    }

    @Override
    protected String createQuery() {
        // Every statement except the user_department one is a plain INSERT. A row that breaks a
        // primary or unique key therefore makes the insert fail rather than replace the stored
        // row, and in Room's upsert adapters that failure passes the row to the update half.
        switch (classId) {
            case 1:
                // There are twelve placeholders, one per listed column, and bindAnnouncement fills
                // indexes 1 to 12 in this same order.
                return "INSERT INTO `announcement` (`announcement_id`,`source`,`source_name`,`publisher_name`,`title`,`body`,`level`,`published_at`,`expire_at`,`read_at`,`acked_at`,`cover_url`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            case 3:
                return "INSERT INTO `calendar_event` (`event_id`,`organizer_id`,`title`,`start_at`,`end_at`,`all_day`,`meeting`,`location`,`notes`,`reminders`,`attendees`,`my_rsvp`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 4:
                // Adding or reordering one of these 28 columns needs the same change in
                // bindConversation, or later values are bound into the wrong columns.
                return "INSERT INTO `conversation` (`cid`,`type`,`peer_id`,`group_id`,`synced_seq`,`min_seq`,`remote_max_seq`,`min_visible_seq`,`retained_from_seq`,`has_more_history`,`read_seq`,`peer_read_seq`,`mention_seq`,`is_top`,`is_muted`,`is_deleted`,`is_member`,`marked_unread`,`version`,`last_msg_seq`,`last_msg_ts`,`last_msg_summary`,`last_msg_status`,`draft`,`draft_ts`,`updated_at`,`left_locally`,`archive_days`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 5:
                return "INSERT INTO `drive_transfer` (`task_id`,`direction`,`state`,`local_path`,`name`,`size`,`parent_id`,`on_conflict`,`hold_id`,`sha256`,`object_key`,`upload_id`,`parts`,`node_id`,`version_id`,`done_bytes`,`error_code`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            case 6:
                return "INSERT INTO `favorite` (`favorite_id`,`type`,`content`,`src_cid`,`src_seq`,`src_conv_type`,`src_conv_name`,`src_sender_id`,`src_sender_name`,`src_ts`,`created_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            case 14:
                return "INSERT INTO `department` (`dept_id`,`parent_id`,`name`,`path`,`sort`,`user_count`) VALUES (?,?,?,?,?,?)";
            case 15:
                // OR IGNORE makes SQLite skip a pair that breaks a constraint, such as a repeated
                // pair under a unique key, without raising an error; the statement then inserts
                // nothing.
                return "INSERT OR IGNORE INTO `user_department` (`user_id`,`dept_id`) VALUES (?,?)";
            case 16:
                return "INSERT INTO `user` (`user_id`,`name`,`name_pinyin`,`name_initials`,`avatar`,`phone`,`main_dept_id`,`status`,`role`,`updated_at`,`im_id`,`gender`,`signature`,`email`,`tel`,`kind`,`tenant_id`,`tenant_name`,`tenant_kind`,`work_status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            default:
                return "INSERT INTO `message_reaction` (`cid`,`msg_seq`,`reactions`,`updated_at`) VALUES (?,?,?,?)";
        }
    }

    @Override
    protected void bind(SQLiteStatement statement, T entity) {
        // Each case casts the entity to the type its classId names and binds by 1-based index,
        // matching the column list of the same case in createQuery.
        switch (classId) {
            case 1:
                bindAnnouncement(statement, (AnnouncementEntity) entity);
                // Each case returns, so control never falls through into the next table's binding.
                return;
            case 3:
                bindCalendar(statement, (CalendarEventEntity) entity);
                return;
            case 4:
                bindConversation(statement, (ConversationEntity) entity);
                return;
            case 5:
                bindDriveTransfer(statement, (DriveTransferEntity) entity);
                return;
            case 6:
                bindFavorite(statement, (FavoriteEntity) entity);
                return;
            // Department has no binder method of its own; its six values are bound inline in
            // column order.
            case 14: {
                DepartmentEntity e = (DepartmentEntity) entity;
                statement.bindLong(1, e.getDeptId());
                statement.bindLong(2, e.getParentId());
                statement.bindText(3, e.getName());
                statement.bindText(4, e.getPath());
                statement.bindLong(5, e.getSort());
                statement.bindLong(6, e.getUserCount());
                return;
            }
            case 15: {
                UserDepartmentEntity e = (UserDepartmentEntity) entity;
                // UserDepartmentEntity is read through its fields userId and deptId, not through
                // getters.
                statement.bindLong(1, e.userId);
                statement.bindLong(2, e.deptId);
                return;
            }
            case 16:
                bindUser(statement, (UserEntity) entity);
                return;
            default:
                // This branch is reached for any classId outside the listed cases, in step with
                // the default of createQuery.
                bindReaction(statement, (ReactionEntity) entity);
        }
    }

    /**
     * Text columns use bindText and numeric ones use bindLong, with indexes following the
     * announcement column list.
     */
    static void bindAnnouncement(SQLiteStatement s, AnnouncementEntity e) {
        s.bindLong(1, e.getAnnouncementId());
        s.bindText(2, e.getSource());
        s.bindText(3, e.getSourceName());
        s.bindText(4, e.getPublisherName());
        s.bindText(5, e.getTitle());
        s.bindText(6, e.getBody());
        s.bindLong(7, e.getLevel());
        s.bindLong(8, e.getPublishedAt());
        s.bindLong(9, e.getExpireAt());
        s.bindLong(10, e.getReadAt());
        s.bindLong(11, e.getAckedAt());
        s.bindText(12, e.getCoverUrl());
    }

    /**
     * all_day, meeting and my_rsvp go through bindLong, so their getters return integers, not
     * booleans; reminders and attendees are stored as text.
     */
    static void bindCalendar(SQLiteStatement s, CalendarEventEntity e) {
        s.bindLong(1, e.getEventId());
        s.bindLong(2, e.getOrganizerId());
        s.bindText(3, e.getTitle());
        s.bindLong(4, e.getStartAt());
        s.bindLong(5, e.getEndAt());
        s.bindLong(6, e.getAllDay());
        s.bindLong(7, e.getMeeting());
        s.bindText(8, e.getLocation());
        s.bindText(9, e.getNotes());
        s.bindText(10, e.getReminders());
        s.bindText(11, e.getAttendees());
        s.bindLong(12, e.getMyRsvp());
        s.bindLong(13, e.getUpdatedAt());
    }

    /**
     * The is_top, is_muted, is_deleted and is_member values are bound as numbers, so the entity
     * keeps them as integers. Index 22 (last message summary) and index 24 (draft) are the only
     * text values.
     */
    static void bindConversation(SQLiteStatement s, ConversationEntity e) {
        s.bindLong(1, e.getCid());
        s.bindLong(2, e.getType());
        s.bindLong(3, e.getPeerId());
        s.bindLong(4, e.getGroupId());
        s.bindLong(5, e.getSyncedSeq());
        s.bindLong(6, e.getMinSeq());
        s.bindLong(7, e.getRemoteMaxSeq());
        s.bindLong(8, e.getMinVisibleSeq());
        s.bindLong(9, e.getRetainedFromSeq());
        s.bindLong(10, e.getHasMoreHistory());
        s.bindLong(11, e.getReadSeq());
        s.bindLong(12, e.getPeerReadSeq());
        s.bindLong(13, e.getMentionSeq());
        s.bindLong(14, e.isTop());
        s.bindLong(15, e.isMuted());
        s.bindLong(16, e.isDeleted());
        s.bindLong(17, e.isMember());
        s.bindLong(18, e.getMarkedUnread());
        s.bindLong(19, e.getVersion());
        s.bindLong(20, e.getLastMsgSeq());
        s.bindLong(21, e.getLastMsgTs());
        s.bindText(22, e.getLastMsgSummary());
        s.bindLong(23, e.getLastMsgStatus());
        s.bindText(24, e.getDraft());
        s.bindLong(25, e.getDraftTs());
        s.bindLong(26, e.getUpdatedAt());
        s.bindLong(27, e.getLeftLocally());
        s.bindLong(28, e.getArchiveDays());
    }

    /**
     * task_id, the first column, is bound as text, unlike the numeric ids of the other tables;
     * parts is stored as a single text value.
     */
    static void bindDriveTransfer(SQLiteStatement s, DriveTransferEntity e) {
        s.bindText(1, e.getTaskId());
        s.bindLong(2, e.getDirection());
        s.bindLong(3, e.getState());
        s.bindText(4, e.getLocalPath());
        s.bindText(5, e.getName());
        s.bindLong(6, e.getSize());
        s.bindLong(7, e.getParentId());
        s.bindText(8, e.getOnConflict());
        s.bindLong(9, e.getHoldId());
        s.bindText(10, e.getSha256());
        s.bindText(11, e.getObjectKey());
        s.bindText(12, e.getUploadId());
        s.bindText(13, e.getParts());
        s.bindLong(14, e.getNodeId());
        s.bindLong(15, e.getVersionId());
        s.bindLong(16, e.getDoneBytes());
        s.bindLong(17, e.getErrorCode());
        s.bindLong(18, e.getCreatedAt());
        s.bindLong(19, e.getUpdatedAt());
    }

    /**
     * type is a text column here, while src_conv_type is numeric.
     */
    static void bindFavorite(SQLiteStatement s, FavoriteEntity e) {
        s.bindLong(1, e.getFavoriteId());
        s.bindText(2, e.getType());
        s.bindText(3, e.getContent());
        s.bindLong(4, e.getSrcCid());
        s.bindLong(5, e.getSrcSeq());
        s.bindLong(6, e.getSrcConvType());
        s.bindText(7, e.getSrcConvName());
        s.bindLong(8, e.getSrcSenderId());
        s.bindText(9, e.getSrcSenderName());
        s.bindLong(10, e.getSrcTs());
        s.bindLong(11, e.getCreatedAt());
    }

    /**
     * Twenty values are bound in the order of the user column list, from user_id to work_status.
     */
    static void bindUser(SQLiteStatement s, UserEntity e) {
        s.bindLong(1, e.getUserId());
        s.bindText(2, e.getName());
        s.bindText(3, e.getNamePinyin());
        s.bindText(4, e.getNameInitials());
        s.bindText(5, e.getAvatar());
        s.bindText(6, e.getPhone());
        s.bindLong(7, e.getMainDeptId());
        s.bindLong(8, e.getStatus());
        s.bindLong(9, e.getRole());
        s.bindLong(10, e.getUpdatedAt());
        s.bindText(11, e.getImId());
        s.bindLong(12, e.getGender());
        s.bindText(13, e.getSignature());
        s.bindText(14, e.getEmail());
        s.bindText(15, e.getTel());
        s.bindLong(16, e.getKind());
        s.bindLong(17, e.getTenantId());
        s.bindText(18, e.getTenantName());
        s.bindLong(19, e.getTenantKind());
        s.bindText(20, e.getWorkStatus());
    }

    /**
     * reactions is bound as a single text value, after the cid and msg_seq numbers.
     */
    static void bindReaction(SQLiteStatement s, ReactionEntity e) {
        s.bindLong(1, e.getCid());
        s.bindLong(2, e.getMsgSeq());
        s.bindText(3, e.getReactions());
        s.bindLong(4, e.getUpdatedAt());
    }
}
