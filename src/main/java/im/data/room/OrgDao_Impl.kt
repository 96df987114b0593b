/*
 * Loads the user rows whose user_id is in a caller-given list, and holds the three write adapters
 * that OrgDaoWriteAction chooses from. The query text is built first, with one bound parameter per
 * id. It is then handed to performSuspending on [__db] as a read-only block that runs outside a
 * transaction. Inside the block the statement is prepared, bound, stepped row by row and closed,
 * and each row is copied column by column into a UserEntity.
 */
package im.data.room

import androidx.room.util.appendPlaceholders
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders

import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import kotlin.reflect.KClass

/**
 * The adapter fields are public vals so OrgDaoWriteAction can reach them: classId 0 uses the
 * UserEntity upsert adapter, 1 the DepartmentEntity insert adapter, and any other value the
 * UserDepartmentEntity insert adapter.
 */
internal class OrgDao_Impl(val __db: RoomDatabase) : OrgDao {
    val __insertAdapterOfDepartmentEntity: DaoInsertAdapter<DepartmentEntity> = DaoInsertAdapter(14)
    val __insertAdapterOfUserDepartmentEntity: DaoInsertAdapter<UserDepartmentEntity> = DaoInsertAdapter(15)
    val __upsertAdapterOfUserEntity: EntityUpsertAdapter<UserEntity> = EntityUpsertAdapter(DaoInsertAdapter(16), DaoUpdateAdapter(14))

    /**
     * Ids with no row are left out, and SQL IN matches each row once. The list can therefore be
     * shorter than [ids], and a repeated id gives one entity. There is no ORDER BY, so row order
     * need not follow [ids].
     */
    override suspend fun users(ids: List<Long>): List<UserEntity> {
        val _stringBuilder = StringBuilder()
        _stringBuilder.append("SELECT * FROM user WHERE user_id IN (")
        val _inputSize = ids.size
        // The binding loop below puts one id at each parameter index from 1, so this call must
        // write exactly _inputSize parameters. For example, with ids [7, 9], 7 binds at index 1
        // and 9 at index 2.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql = _stringBuilder.toString()
        // The SQL string is finished before this block, so the block only prepares and runs it.
        // The list the block ends with is what it yields.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                var _argIndex = 1
                for (_item in ids) {
                    _stmt.bindLong(_argIndex, _item)
                    _argIndex++
                }
                // Positions are resolved by name once, before stepping, so every row reads by
                // index and the column order of SELECT * does not matter.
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
                    val _item_1: UserEntity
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
                    // Integer columns are read as Long; toInt keeps only the low 32 bits, so a
                    // stored value beyond Int range wraps rather than failing.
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
                    // Arguments are positional and must follow UserEntity's parameter order.
                    // Swapping two same-typed values, such as name and name_pinyin, would still
                    // compile but fill the wrong fields.
                    _item_1 = UserEntity(_tmpUserId,_tmpName,_tmpNamePinyin,_tmpNameInitials,_tmpAvatar,_tmpPhone,_tmpMainDeptId,_tmpStatus,_tmpRole,_tmpUpdatedAt,_tmpImId,_tmpGender,_tmpSignature,_tmpEmail,_tmpTel,_tmpKind,_tmpTenantId,_tmpTenantName,_tmpTenantKind,_tmpWorkStatus)
                    _result.add(_item_1)
                }
                _result
            } finally {
                // This runs both on success and when a read throws, so the prepared statement is
                // not left open.
                _stmt.close()
            }
        }
    }

    override suspend fun user(id: Long): UserEntity? =
        performSuspending(__db, true, false, OrgDaoQueryAction(id, 2)) as UserEntity?

    @Suppress("UNCHECKED_CAST")
    override suspend fun userIds(ids: List<Long>): List<Long> {
        val _stringBuilder = StringBuilder()
        _stringBuilder.append("SELECT user_id FROM user WHERE user_id IN (")
        appendPlaceholders(_stringBuilder, ids.size)
        _stringBuilder.append(")")
        return performSuspending(__db, true, false, OrgDaoListArgsAction(_stringBuilder.toString(), ids, 0)) as List<Long>
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun allUsers(): List<UserEntity> =
        performSuspending(__db, true, false, AppDaoImplLambda1(23)) as List<UserEntity>

    override suspend fun memberCount(): Int = performSuspending(__db, true, false, AppDaoImplLambda1(19)) as Int

    @Suppress("UNCHECKED_CAST")
    override suspend fun departments(): List<DepartmentEntity> =
        performSuspending(__db, true, false, AppDaoImplLambda1(20)) as List<DepartmentEntity>

    @Suppress("UNCHECKED_CAST")
    override suspend fun memberships(): List<UserDepartmentEntity> =
        performSuspending(__db, true, false, AppDaoImplLambda1(21)) as List<UserDepartmentEntity>

    @Suppress("UNCHECKED_CAST")
    override suspend fun members(deptId: Long): List<UserEntity> =
        performSuspending(__db, true, false, OrgDaoQueryAction(deptId, 3)) as List<UserEntity>

    override suspend fun upsertUsers(rows: List<UserEntity>) {
        performSuspending(__db, false, true, OrgDaoWriteAction(this, ArrayList(rows), 0))
    }

    /**
     * Swaps the whole org in one transaction: departments and memberships are emptied, the org
     * members (kind 1) of the snapshot's tenant are removed, and the snapshot's rows are written.
     */
    override suspend fun replaceAll(
        departments: List<DepartmentEntity>,
        users: List<UserEntity>,
        memberships: List<UserDepartmentEntity>,
    ) {
        performSuspending(__db, false, true) { _connection ->
            AppDaoImplLambda1(24).invoke(_connection)
            AppDaoImplLambda1(22).invoke(_connection)
            OrgDaoQueryAction(users.firstOrNull()?.tenantId ?: 0L, 0).invoke(_connection)
            OrgDaoWriteAction(this, ArrayList(departments), 1).invoke(_connection)
            OrgDaoWriteAction(this, ArrayList(users), 0).invoke(_connection)
            OrgDaoWriteAction(this, ArrayList(memberships), 2).invoke(_connection)
        }
    }

    companion object {
        @JvmStatic
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
