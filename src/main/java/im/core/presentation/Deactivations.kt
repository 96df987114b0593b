/*
 * Builds the user-facing text and choices for deactivating an account: the notes for each scope,
 * the message for a failed request, the label for each scope, and which scopes to offer. scopes
 * picks "personal" and/or "account" from the identity list. scopeLabel and error both show the
 * personal identity's name through personalName. personalNameOf reads that name from the same
 * list.
 */
package im.core.presentation

import im.core.model.AccountIdentity
import im.core.model.ApiException

object Deactivations {

  /** 只注销个人身份（personal 范围）时的说明：会被清空 / 保留什么。 */
  val NOTES_PERSONAL: List<String> = listOf(
    "这个身份的资料会被清空，名字改为「已注销用户」",
    "删除这个身份的全部好友、黑名单、收藏与收藏表情，退出全部群聊；你是群主的群转给下一位能当群主的成员，没有就解散",
    "你发起的日程会被取消；别人那边的聊天记录会保留",
  )

  /** 注销整个账号（account 范围）时的说明。 */
  val NOTES_ACCOUNT: List<String> = listOf(
    "以上数据全部删除",
    "账号与手机号解除绑定，之后这个号码可以重新注册（是一个新账号）",
    "已离职的企业身份留在原企业；待确认的企业邀请作废",
  )

  fun error(e: Exception?, name: String): String {
    // A null failure, or any failure that is not an ApiException, is shown as a network problem,
    // so only errors that carry a server code reach the code switch.
    val api = e as? ApiException ?: return "网络不可用，请稍后再试"
    return when (val code = api.code) {
      // 1000 时按 detail 区分具体原因
      1000 -> when {
        "use scope account" in api.detail -> "你没有别的身份，只能注销整个账号"
        "no personal identity" in api.detail -> "没有可以单独注销的身份"
        "deactivation pending" in api.detail -> "已经有一个注销申请在冷静期，要换范围请先撤销"
        else -> "操作没有成功，请稍后再试"
      }
      1004 -> "操作太频繁，请稍后再试"
      // Tenant names from the "tenants" list are trimmed and blank ones are dropped. For example,
      // [" A ", ""] becomes 「A」, and an empty result falls back to the generic word for
      // enterprise.
      18003 -> {
        val tenants = (api.lists["tenants"] as? List<*> ?: emptyList<Any?>())
          .map { it.toString().trim() }
          .filter { it.isNotEmpty() }
        val names = if (tenants.isEmpty()) "企业" else tenants.joinToString("、") { "「$it」" }
        "你还是" + names + "的成员，请先联系企业管理员办理离职，或只注销" + personalName(name)
      }
      2007 -> "验证码不正确或已过期，请重新输入"
      2008 -> {
        val retryAfterSeconds = api.retryAfterSeconds
        // Only a positive wait is shown to the user; a wait of zero or less uses the generic retry
        // text.
        if (retryAfterSeconds > 0) "发送太频繁，请 $retryAfterSeconds 秒后再试" else "发送太频繁，请稍后再试"
      }
      2009 -> "短信暂时发不出去，请稍后再试"
      else -> "操作没有成功，请稍后再试（$code）"
    }
  }

  fun personalName(name: String): String {
    val clean = name.trim()
    // A blank name gives a generic description instead of empty quotes.
    return if (clean.isEmpty()) "不属于企业的身份" else "「$clean」"
  }

  /** 个人身份（tenantKind 为 3）的名字，没有时为空串。 */
  fun personalNameOf(list: List<AccountIdentity>): String =
    list.firstOrNull { it.tenantKind == 3 }?.user?.name ?: ""

  fun scopeLabel(scope: String, name: String): String =
    when (scope) {
      "personal" -> "只注销${personalName(name)}"
      else -> "注销账号"
    }

  /**
   * 可选的注销范围：有个人身份（tenantKind 为 3），并且还有别的可用身份时，才能只注销个人身份；
   * 否则只能注销整个账号。
   */
  fun scopes(identities: List<AccountIdentity>): List<String> {
    val hasPersonal = identities.any { it.tenantKind == 3 }
    // A non-personal identity that is not usable does not count. A user whose only other identity
    // is unusable is offered the account scope alone.
    val hasOther = identities.any { it.tenantKind != 3 && it.usable }
    return if (hasPersonal && hasOther) listOf("personal", "account") else listOf("account")
  }
}
