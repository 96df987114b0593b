/*
 * Wraps another NameResolver so each name passes through OrgTree.label, together with that id's
 * user from usersState and the self tenant id read at call time.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.core.model.User
import im.core.presentation.NameResolver
import im.core.presentation.OrgTree

class ChatScreenLambda43(
    val resolver: NameResolver,
    val usersState: MutableState<Map<Long, User>>,
    val chatUiState: MutableState<ChatUi>,
) : NameResolver {
    override fun name(id: Long): String = OrgTree.label(resolver.name(id), usersState.value[id], chatUiState.value.selfTenantId)
}
