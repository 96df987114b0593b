/*
 * Groups member, request and optional friend data with two Long values.
 */
package im.app.ui.chat

data class Extra(
	val members: List<DefGetMember>,
	val friends: Map<Long, DefFile>?,
	val requests: List<DefRequestView>,
	val selfTenant: Long,
	val now: Long,
)
