package im.core.presentation

/**
 * 一个在本机的账号一行该显示的东西。
 *
 * @property unreadText 未读提示文字，没有时为 null。
 */
data class DeviceAccountRow(
  val accountId: Long,
  val name: String,
  val phone: String,
  val avatar: String,
  val userId: Long,
  val current: Boolean,
  val needsLogin: Boolean,
  val unreadText: String?,
)
