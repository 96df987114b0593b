/*
 * Builds NameResolvers that read the given state on every lookup, so later changes to the user map
 * or ChatUi show without rebuilding the resolver.
 */
package im.app.call

import androidx.compose.runtime.MutableState

import im.app.ui.chat.ChatUi
import im.core.model.User
import im.core.presentation.NameResolver

/** 群成员名解析：users / ChatUi.names / 固定"应用"。 */
internal object GroupCallNameResolver {
    /**
     * Unknown uids fall back to 用户 plus the uid, e.g. 42 gives 用户42.
     */
    fun of(users: MutableState<Map<Long, User>>): NameResolver = NameResolver { uid -> users.value[uid]?.name ?: "用户$uid" }
    fun ofMember(displayNames: MutableState<ChatUi>): NameResolver = NameResolver { uid -> displayNames.value.names[uid] ?: "用户$uid" }
    /** 查不到名字时固定显示"应用"。 */
    fun ofBot(users: MutableState<Map<Long, User>>): NameResolver = NameResolver { uid -> users.value[uid]?.name ?: "应用" }
}
