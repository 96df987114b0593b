/*
 * Runs one of six fixed SQL statements on a given connection, with the single Long [id] bound as
 * parameter 1. The type of the result depends on the case: a list of users, one user or null, a
 * list of reactions, an Int count, or Unit for deletes that report nothing. Every case prepares,
 * binds, steps and then closes its statement in a finally block, so no statement stays open on the
 * connection. Callers must cast the Any? result back to the type of the case they chose.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection

import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows

/** Runs the statement that [classId] selects, with [id] bound as its only argument. */
internal class OrgDaoQueryAction(private val id: Long, private val classId: Int) : (SQLiteConnection) -> Any? {
    /**
     * Cases are matched by value, not by position. 3 lists a department's users, 2 loads one user
     * and 4 lists reactions. 1 deletes a message and returns a count, 0 deletes users by tenant,
     * and any other number, such as 5 or -1, deletes reactions.
     */
    override fun invoke(connection: SQLiteConnection): Any? {
        when (classId) {
            // Yields a MutableList<UserEntity>, which is empty when no user_department row has
            // this dept_id.
            3 -> {
        // Selecting u.* keeps only user columns, so names like user_id resolve to the user table
        // and not to user_department. A user linked to the department by two user_department rows
        // would appear twice. Rows are sorted by name_pinyin, with user_id breaking ties, so users
        // with equal pinyin keep a fixed order.
        val _sql = "SELECT u.* FROM user u JOIN user_department ud ON ud.user_id = u.user_id\n           WHERE ud.dept_id = ? ORDER BY u.name_pinyin, u.user_id"
        val _stmt = connection.prepare(_sql)
        try {
            // SQLite parameter indices start at 1; the single placeholder takes [id] as the
            // dept_id.
            var _argIndex = 1
            _stmt.bindLong(_argIndex, id)
            // Each name is looked up once before the loop, so the loop reads columns by index.
            val _columnIndexOfUserId = getColumnIndexOrThrow(_stmt, "user_id")
            val _columnIndexOfName = getColumnIndexOrThrow(_stmt, "name")
            val _columnIndexOfNamePinyin = getColumnIndexOrThrow(_stmt, "name_pinyin")
            val _columnIndexOfNameInitials = getColumnIndexOrThrow(_stmt, "name_initials")
            val _columnIndexOfAvatar = getColumnIndexOrThrow(_stmt, "avatar")
            val _columnIndexOfPhone = getColumnIndexOrThrow(_stmt, "phone")
            val _columnIndexOfMainDeptId = getColumnIndexOrThrow(_stmt, "main_dept_id")
            val _columnIndexOfStatus = getColumnIndexOrThrow(_stmt, "status")
            val _columnIndexOfRole = getColumnIndexOrThrow(_stmt, "role")
            val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(_stmt, "updated_at")
            val _columnIndexOfImId = getColumnIndexOrThrow(_stmt, "im_id")
            val _columnIndexOfGender = getColumnIndexOrThrow(_stmt, "gender")
            val _columnIndexOfSignature = getColumnIndexOrThrow(_stmt, "signature")
            val _columnIndexOfEmail = getColumnIndexOrThrow(_stmt, "email")
            val _columnIndexOfTel = getColumnIndexOrThrow(_stmt, "tel")
            val _columnIndexOfKind = getColumnIndexOrThrow(_stmt, "kind")
            val _columnIndexOfTenantId = getColumnIndexOrThrow(_stmt, "tenant_id")
            val _columnIndexOfTenantName = getColumnIndexOrThrow(_stmt, "tenant_name")
            val _columnIndexOfTenantKind = getColumnIndexOrThrow(_stmt, "tenant_kind")
            val _columnIndexOfWorkStatus = getColumnIndexOrThrow(_stmt, "work_status")
            val _result = mutableListOf<UserEntity>()
            while (_stmt.step()) {
                val _item: UserEntity
                val _tmpUserId: Long
                _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
                val _tmpName: String
                _tmpName = _stmt.getText(_columnIndexOfName)
                val _tmpNamePinyin: String
                _tmpNamePinyin = _stmt.getText(_columnIndexOfNamePinyin)
                val _tmpNameInitials: String
                _tmpNameInitials = _stmt.getText(_columnIndexOfNameInitials)
                val _tmpAvatar: String
                _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
                val _tmpPhone: String
                _tmpPhone = _stmt.getText(_columnIndexOfPhone)
                val _tmpMainDeptId: Long
                _tmpMainDeptId = _stmt.getLong(_columnIndexOfMainDeptId)
                val _tmpStatus: Int
                // toInt keeps the low 32 bits of the stored Long, so an out-of-range value wraps.
                _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
                val _tmpRole: Int
                _tmpRole = _stmt.getLong(_columnIndexOfRole).toInt()
                val _tmpUpdatedAt: Long
                _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                val _tmpImId: String
                _tmpImId = _stmt.getText(_columnIndexOfImId)
                val _tmpGender: Int
                _tmpGender = _stmt.getLong(_columnIndexOfGender).toInt()
                val _tmpSignature: String
                _tmpSignature = _stmt.getText(_columnIndexOfSignature)
                val _tmpEmail: String
                _tmpEmail = _stmt.getText(_columnIndexOfEmail)
                val _tmpTel: String
                _tmpTel = _stmt.getText(_columnIndexOfTel)
                val _tmpKind: Int
                _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
                val _tmpTenantId: Long
                _tmpTenantId = _stmt.getLong(_columnIndexOfTenantId)
                val _tmpTenantName: String
                _tmpTenantName = _stmt.getText(_columnIndexOfTenantName)
                val _tmpTenantKind: Int
                _tmpTenantKind = _stmt.getLong(_columnIndexOfTenantKind).toInt()
                val _tmpWorkStatus: String
                _tmpWorkStatus = _stmt.getText(_columnIndexOfWorkStatus)
                // This is a positional constructor call whose order must match UserEntity's
                // parameters. Several neighbouring values share a type, so a swap would still
                // compile.
                _item = UserEntity(_tmpUserId,_tmpName,_tmpNamePinyin,_tmpNameInitials,_tmpAvatar,_tmpPhone,_tmpMainDeptId,_tmpStatus,_tmpRole,_tmpUpdatedAt,_tmpImId,_tmpGender,_tmpSignature,_tmpEmail,_tmpTel,_tmpKind,_tmpTenantId,_tmpTenantName,_tmpTenantKind,_tmpWorkStatus)
                _result.add(_item)
            }
            // Returning inside try still runs finally, so the statement is closed before the list
            // reaches the caller.
            return _result
        } finally {
            _stmt.close()
        }
            }
            // Single-user lookup with the same column mapping as case 3, but the statement is
            // stepped at most once.
            2 -> {
        val _sql = "SELECT * FROM user WHERE user_id = ?"
        val _stmt = connection.prepare(_sql)
        try {
            var _argIndex = 1
            _stmt.bindLong(_argIndex, id)
            val _columnIndexOfUserId = getColumnIndexOrThrow(_stmt, "user_id")
            val _columnIndexOfName = getColumnIndexOrThrow(_stmt, "name")
            val _columnIndexOfNamePinyin = getColumnIndexOrThrow(_stmt, "name_pinyin")
            val _columnIndexOfNameInitials = getColumnIndexOrThrow(_stmt, "name_initials")
            val _columnIndexOfAvatar = getColumnIndexOrThrow(_stmt, "avatar")
            val _columnIndexOfPhone = getColumnIndexOrThrow(_stmt, "phone")
            val _columnIndexOfMainDeptId = getColumnIndexOrThrow(_stmt, "main_dept_id")
            val _columnIndexOfStatus = getColumnIndexOrThrow(_stmt, "status")
            val _columnIndexOfRole = getColumnIndexOrThrow(_stmt, "role")
            val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(_stmt, "updated_at")
            val _columnIndexOfImId = getColumnIndexOrThrow(_stmt, "im_id")
            val _columnIndexOfGender = getColumnIndexOrThrow(_stmt, "gender")
            val _columnIndexOfSignature = getColumnIndexOrThrow(_stmt, "signature")
            val _columnIndexOfEmail = getColumnIndexOrThrow(_stmt, "email")
            val _columnIndexOfTel = getColumnIndexOrThrow(_stmt, "tel")
            val _columnIndexOfKind = getColumnIndexOrThrow(_stmt, "kind")
            val _columnIndexOfTenantId = getColumnIndexOrThrow(_stmt, "tenant_id")
            val _columnIndexOfTenantName = getColumnIndexOrThrow(_stmt, "tenant_name")
            val _columnIndexOfTenantKind = getColumnIndexOrThrow(_stmt, "tenant_kind")
            val _columnIndexOfWorkStatus = getColumnIndexOrThrow(_stmt, "work_status")
            val _result: UserEntity?
            if (_stmt.step()) {
                val _tmpUserId: Long
                _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
                val _tmpName: String
                _tmpName = _stmt.getText(_columnIndexOfName)
                val _tmpNamePinyin: String
                _tmpNamePinyin = _stmt.getText(_columnIndexOfNamePinyin)
                val _tmpNameInitials: String
                _tmpNameInitials = _stmt.getText(_columnIndexOfNameInitials)
                val _tmpAvatar: String
                _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
                val _tmpPhone: String
                _tmpPhone = _stmt.getText(_columnIndexOfPhone)
                val _tmpMainDeptId: Long
                _tmpMainDeptId = _stmt.getLong(_columnIndexOfMainDeptId)
                val _tmpStatus: Int
                _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
                val _tmpRole: Int
                _tmpRole = _stmt.getLong(_columnIndexOfRole).toInt()
                val _tmpUpdatedAt: Long
                _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                val _tmpImId: String
                _tmpImId = _stmt.getText(_columnIndexOfImId)
                val _tmpGender: Int
                _tmpGender = _stmt.getLong(_columnIndexOfGender).toInt()
                val _tmpSignature: String
                _tmpSignature = _stmt.getText(_columnIndexOfSignature)
                val _tmpEmail: String
                _tmpEmail = _stmt.getText(_columnIndexOfEmail)
                val _tmpTel: String
                _tmpTel = _stmt.getText(_columnIndexOfTel)
                val _tmpKind: Int
                _tmpKind = _stmt.getLong(_columnIndexOfKind).toInt()
                val _tmpTenantId: Long
                _tmpTenantId = _stmt.getLong(_columnIndexOfTenantId)
                val _tmpTenantName: String
                _tmpTenantName = _stmt.getText(_columnIndexOfTenantName)
                val _tmpTenantKind: Int
                _tmpTenantKind = _stmt.getLong(_columnIndexOfTenantKind).toInt()
                val _tmpWorkStatus: String
                _tmpWorkStatus = _stmt.getText(_columnIndexOfWorkStatus)
                _result = UserEntity(_tmpUserId,_tmpName,_tmpNamePinyin,_tmpNameInitials,_tmpAvatar,_tmpPhone,_tmpMainDeptId,_tmpStatus,_tmpRole,_tmpUpdatedAt,_tmpImId,_tmpGender,_tmpSignature,_tmpEmail,_tmpTel,_tmpKind,_tmpTenantId,_tmpTenantName,_tmpTenantKind,_tmpWorkStatus)
            } else {
                _result = null
            }
            return _result
        } finally {
            // The statement is closed whether building the entity succeeds or throws.
            _stmt.close()
        }
            }
            4 -> {
        // Returns every message_reaction row whose cid equals [id], ordered by msg_seq, or an
        // empty list when none match.
        val _sql = "SELECT * FROM message_reaction WHERE cid = ? ORDER BY msg_seq"
        val _stmt = connection.prepare(_sql)
        try {
            var _argIndex = 1
            _stmt.bindLong(_argIndex, id)
            val _columnIndexOfCid = getColumnIndexOrThrow(_stmt, "cid")
            val _columnIndexOfMsgSeq = getColumnIndexOrThrow(_stmt, "msg_seq")
            val _columnIndexOfReactions = getColumnIndexOrThrow(_stmt, "reactions")
            val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(_stmt, "updated_at")
            val _result = mutableListOf<ReactionEntity>()
            // Each step moves to the next row and returns false after the last one, which ends the
            // loop.
            while (_stmt.step()) {
                val _item: ReactionEntity
                val _tmpCid: Long
                _tmpCid = _stmt.getLong(_columnIndexOfCid)
                val _tmpMsgSeq: Long
                _tmpMsgSeq = _stmt.getLong(_columnIndexOfMsgSeq)
                val _tmpReactions: String
                _tmpReactions = _stmt.getText(_columnIndexOfReactions)
                val _tmpUpdatedAt: Long
                _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                // ReactionEntity takes updated_at before reactions, the reverse of the reads
                // above, so keep this argument order when editing.
                _item = ReactionEntity(_tmpCid,_tmpMsgSeq,_tmpUpdatedAt,_tmpReactions)
                _result.add(_item)
            }
            return _result
        } finally {
            _stmt.close()
        }
            }
            1 -> {
        // Deletes the message whose local_id is [id] and, unlike the other deletes, returns an
        // Int.
        val _sql = "DELETE FROM message WHERE local_id = ?"
        val _stmt = connection.prepare(_sql)
        try {
            var _argIndex = 1
            _stmt.bindLong(_argIndex, id)
            // step executes the DELETE. Its Boolean is ignored because a delete yields no rows.
            _stmt.step()
            val _result: Int
            // The count is read after step, so the delete has already run when it is taken.
            _result = getTotalChangedRows(connection)
            return _result
        } finally {
            _stmt.close()
        }
            }
            0 -> {
        // Removes users with kind 1 whose tenant_id is 0 or [id]. With id 42, kind-1 users of
        // tenants 0 and 42 are deleted, while kind-1 users of tenant 7 and users of any other kind
        // remain.
        val _sql = "DELETE FROM user WHERE kind = 1 AND tenant_id IN (0, ?)"
        val _stmt = connection.prepare(_sql)
        try {
            var _argIndex = 1
            _stmt.bindLong(_argIndex, id)
            // One step runs the delete; nothing is read back, so this case returns Unit.
            _stmt.step()
        } finally {
            _stmt.close()
        }
        return Unit
            }
            else -> {
        // Reached by every classId not matched above. It deletes all message_reaction rows whose
        // cid equals [id] and returns Unit.
        val _sql = "DELETE FROM message_reaction WHERE cid = ?"
        val _stmt = connection.prepare(_sql)
        try {
            var _argIndex = 1
            _stmt.bindLong(_argIndex, id)
            _stmt.step()
        } finally {
            _stmt.close()
        }
        return Unit
            }
        }
    }
}
