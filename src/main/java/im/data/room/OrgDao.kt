/*
 * Data access to `user`, `department` and `user_department`.
 */
package im.data.room

interface OrgDao {
    suspend fun users(ids: List<Long>): List<UserEntity>

    suspend fun user(id: Long): UserEntity?

    suspend fun userIds(ids: List<Long>): List<Long>

    suspend fun allUsers(): List<UserEntity>

    suspend fun memberCount(): Int

    suspend fun departments(): List<DepartmentEntity>

    suspend fun memberships(): List<UserDepartmentEntity>

    suspend fun members(deptId: Long): List<UserEntity>

    suspend fun upsertUsers(rows: List<UserEntity>)

    /**
     * Takes departments, users and user_department memberships in one call; upsertUsers is the
     * call for user rows alone.
     */
    suspend fun replaceAll(departments: List<DepartmentEntity>, users: List<UserEntity>, memberships: List<UserDepartmentEntity>)
}
