/*
 * Holds plain data types for picking organisation members and departments: request options, a
 * parse outcome, and the picked user and department records.
 */
package im.core.jsapi

object OrgMemberChoice {

  data class Options(
    val title: String,
    val multiple: Boolean,
    val max: Int,
    val selectDepts: Boolean,
    val maxDepts: Int,
    val preselected: List<Long>,
    val preselectedDeptIds: List<Long>,
    val disabled: Set<Long>,
    val rootDeptId: Long
  )

  /**
   * Sealed, so a when over Ok and Invalid needs no else branch.
   */
  sealed class Parsed {
    data class Ok(val options: Options) : Parsed()
    data class Invalid(val reason: String) : Parsed()
  }

  data class PickedUser(
    val userId: Long,
    val name: String,
    val avatar: String,
    val mainDeptId: Long,
    val deptIds: List<Long>
  )

  data class PickedDept(
    val deptId: Long,
    val name: String,
    val parentId: Long,
    val path: String
  )
}
