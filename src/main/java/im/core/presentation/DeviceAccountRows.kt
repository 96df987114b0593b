/*
 * Holds Saved, the record this device keeps for each account, with its last-use time.
 */
package im.core.presentation

object DeviceAccountRows {

  /** 本机记下的一个账号。 */
  data class Saved(
    val accountId: Long,
    val name: String,
    val phone: String,
    val avatar: String,
    val userId: Long,
    val usedAt: Long,
    val stored: Boolean,
  )
}
