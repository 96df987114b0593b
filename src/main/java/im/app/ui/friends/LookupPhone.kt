/*
 * Looks up a user remotely only when the local list is empty. It publishes Idle, then Loading,
 * then Found or Failed into the remote state. Users it finds are upserted into the session's org
 * store, and rows are then built with the current self tenant.
 */
package im.app.ui.friends

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import im.core.model.User
import im.app.AccountSession
import im.core.model.ApiException
import im.core.presentation.CardUi
import im.core.presentation.ProfileRules
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** 按手机号或极客号查找：手机号输入防抖 300ms；极客号只在已确认的输入上查找；
 *  只在列表无结果时触发。*/
internal suspend fun lookupPhone(
    phone: String,
    found: List<User>,
    session: AccountSession,
    remote: MutableState<Lookup>,
    imIdAsked: MutableState<String?>,
    selfTenant: State<Long>,
) {
    // Resets the state first, so an old result never stays on screen while the new input is
    // checked or debounced.
    remote.value = Lookup.Idle
    val byPhone = LOOKUP_PHONE.matches(phone)
    // Non-phone input counts only when imIdAsked equals it, the trimmed text is not blank, it is
    // not a valid phone, and it passes the imId rules.
    val imIdInput = !byPhone && imIdAsked.value == phone &&
        phone.trim().isNotEmpty() && !CardUi.isPhoneValid(phone.trim()) &&
        ProfileRules.imIdError(phone.trim()) == null
    if (found.isNotEmpty() || (!byPhone && !imIdInput)) return
    if (byPhone) delay(300)
    remote.value = Lookup.Loading
    remote.value = try {
        // 按手机号用 phone，按极客号用规范化后的 imId
        val fr = if (byPhone) session.userApi.lookup(phone, null) else session.userApi.lookup(null, ProfileRules.normalizeImId(phone))
        fr.forEach { session.org.upsertSelf(it.user) }
        val people = fr.map { it.user to it.self }
        Lookup.Found(CardUi.rows(selfTenant.value, people))
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        val code = (e as? ApiException)?.code
        Lookup.Failed(
            when (code) {
                1000 -> "请输入完整的手机号或极客号"
                1004 -> "今天查找的次数已用完，明天再试"
                3018 -> "你所在的部门或企业没有开放添加外部联系人"
                3000 -> ""
                null -> "网络不可用，请稍后再试"
                else -> "查找没有成功，请稍后再试"
            }
        )
    }
}
