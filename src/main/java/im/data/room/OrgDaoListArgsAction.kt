/*
 * Runs caller-supplied SQL on a connection after binding each element of a list, in list order, to
 * parameters 1, 2, 3 and so on. It then returns what the selected case reads back. Cases differ in
 * how elements are bound, as Long or as text, and in the result. The results are a list of Longs
 * from the first column, Unit for statements whose rows are not read, GroupSyncedAt pairs from the
 * first two columns, or full UserEntity rows read by column name. The statement is closed in a
 * finally block in every case.
 */
package im.data.room

import androidx.sqlite.SQLiteConnection

import androidx.room.util.getColumnIndexOrThrow

/** Runs [sql] with the elements of [items] bound in order; [classId] selects how they are bound and what is read back. */
internal class OrgDaoListArgsAction(private val sql: String, private val items: List<*>, private val classId: Int) : (SQLiteConnection) -> Any? {
    /**
     * Every case requires [sql] to hold exactly as many parameters as [items] has elements. A
     * classId outside 0 to 4 goes to the UserEntity case.
     */
    override fun invoke(connection: SQLiteConnection): Any? {
        when (classId) {
            0 -> {
        val _stmt = connection.prepare(sql)
        try {
            var _argIndex = 1
            // Each element is cast to Number and widened with toLong, so lists of Int and of Long
            // both bind. An element that is not a Number throws ClassCastException before any row
            // is read. For example, items [3, 5L] binds 3 at index 1 and 5 at index 2.
            for (_item in items) {
                _stmt.bindLong(_argIndex, (_item as Number).toLong())
                _argIndex++
            }
            // Empty when no row matches.
            val _result = mutableListOf<Long>()
            while (_stmt.step()) {
                // Reads column 0 by position, so [sql] must put the wanted value first in its
                // select list.
                _result.add(_stmt.getLong(0))
            }
            return _result
        } finally {
            _stmt.close()
        }
            }
            1 -> {
        val _stmt = connection.prepare(sql)
        try {
            var _argIndex = 1
            for (_item in items) {
                _stmt.bindLong(_argIndex, (_item as Number).toLong())
                _argIndex++
            }
            // One step runs the statement; any rows it could produce are not read, so the case
            // returns Unit.
            _stmt.step()
        } finally {
            _stmt.close()
        }
        return Unit
            }
            2 -> {
        val _stmt = connection.prepare(sql)
        try {
            var _argIndex = 1
            for (_item in items) {
                // Elements bind as text here, and a non-String element throws ClassCastException.
                _stmt.bindText(_argIndex, _item as String)
                _argIndex++
            }
            _stmt.step()
        } finally {
            _stmt.close()
        }
        return Unit
            }
            3 -> {
        val _stmt = connection.prepare(sql)
        try {
            var _argIndex = 1
            for (_item in items) {
                // Binds and runs exactly as case 1 does, and returns Unit.
                _stmt.bindLong(_argIndex, (_item as Number).toLong())
                _argIndex++
            }
            _stmt.step()
        } finally {
            _stmt.close()
        }
        return Unit
            }
            4 -> {
        val _stmt = connection.prepare(sql)
        try {
            var _argIndex = 1
            for (_item in items) {
                _stmt.bindLong(_argIndex, (_item as Number).toLong())
                _argIndex++
            }
            val _result = mutableListOf<GroupSyncedAt>()
            while (_stmt.step()) {
                val _tmpFirst: Long
                // Columns 0 and 1 become GroupSyncedAt's first and second arguments, so [sql] must
                // select those two values in that order.
                _tmpFirst = _stmt.getLong(0)
                val _tmpSecond: Long
                _tmpSecond = _stmt.getLong(1)
                _result.add(GroupSyncedAt(_tmpFirst, _tmpSecond))
            }
            return _result
        } finally {
            _stmt.close()
        }
            }
            else -> {
        val _stmt = connection.prepare(sql)
        try {
            var _argIndex = 1
            for (_item in items) {
                _stmt.bindLong(_argIndex, (_item as Number).toLong())
                _argIndex++
            }
            // Unlike the other cases, this one finds columns by name, so [sql] must return every
            // user column named below, in any order.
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
                // Long-to-Int conversions keep the low 32 bits, so any larger stored value wraps.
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
                // Argument order follows UserEntity's parameters, not the order of the name
                // lookups. Reordering same-typed values would still compile.
                _item = UserEntity(_tmpUserId,_tmpName,_tmpNamePinyin,_tmpNameInitials,_tmpAvatar,_tmpPhone,_tmpMainDeptId,_tmpStatus,_tmpRole,_tmpUpdatedAt,_tmpImId,_tmpGender,_tmpSignature,_tmpEmail,_tmpTel,_tmpKind,_tmpTenantId,_tmpTenantName,_tmpTenantKind,_tmpWorkStatus)
                _result.add(_item)
            }
            return _result
        } finally {
            // Runs after the list is built and also when any bind or read fails.
            _stmt.close()
        }
            }
        }
    }
}
