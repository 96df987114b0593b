/*
 * Holds two zero-argument actions, and classId picks which one runs: case 0 merges the selected
 * chat messages into a chat record, and case 1 opens a parent-department picker. Each secondary
 * constructor packs its own dependencies into the same generic fields, so invoke must cast each
 * field back to the type that constructor stored. Case 0 first builds a MergePlan and then turns
 * it into a MergedForward. Any notice goes to model.notice. A successful record goes to
 * recordState, and only then does selection mode end.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.orgadmin.AdminRunner
import im.app.ui.orgadmin.OrgAdminScreensLambda37
import im.app.ui.theme.Im
import im.app.ui.theme.parentPick
import im.core.model.Department
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.User
import im.core.presentation.ChatRecords
import im.core.presentation.ConversationOrder
import im.core.presentation.MergePlan
import im.core.presentation.OrgManageScope
import im.core.protocol.ChatRecordContent
import im.core.protocol.ChatRecordItem
import im.core.protocol.ChatRecordSource
import im.core.protocol.ChatRecordUser
import im.core.protocol.ProtocolJson
import kotlinx.serialization.json.JsonObject

/**
 * The unchecked casts are needed because both cases share fields typed as Any? and
 * MutableState<Any?>.
 */
@Suppress("UNCHECKED_CAST")
internal class ChatScreenLambda72(
    private val classId: Int,
    val id: Long,
    val model: Any?,
    val uiState: MutableState<Any?>,
    val state: MutableState<Any?>,
    val usersState: Any?,
    val recordState: Any?,
    val exitState: Any?,
) : () -> Any? {
    // merges the selected messages into a chat record
    constructor(
        id: Long,
        model: ChatViewModel,
        uiState: MutableState<*>,
        state: MutableState<*>,
        usersState: MutableState<*>,
        recordState: MutableState<*>,
        exitState: MutableState<*>
    ) : this(0, id, model, uiState as MutableState<Any?>, state as MutableState<Any?>, usersState, recordState, exitState)

    // opens the parent department picker
    constructor(
        scope: OrgManageScope,
        id: Long,
        department: Department,
        runner: AdminRunner,
        session: AccountSession,
        uiState: MutableState<*>,
        state: MutableState<*>
    ) : this(1, id, scope, uiState as MutableState<Any?>, state as MutableState<Any?>, department, runner, session)
    /**
     * Both branches work only through side effects on states or the model, and the method always
     * returns Unit.
     */
    override fun invoke(): Any? {
        val unit = Unit
        when (classId) {
            0 -> {
    val model = this.model as ChatViewModel
    val messages = chatScreenSelectedMessages(uiState, state)
    val users = (usersState as MutableState<*>).value as Map<Long, User>
    // The plan, the merged record and its notices come from the view model.
    val record = model.chatRecordOf(id, messages, users)
    // On a refusal the record is null, so selection mode stays open and the user can adjust the
    // choice.
    if (record != null) {
        (recordState as MutableState<Any?>).value = record
        chatScreenExitSelect(exitState as MutableState<Any?>, state)
    }
}

            else -> {
    // These fields follow the second constructor's order: usersState holds the department,
    // recordState the runner, and exitState the session.
    val department = usersState as Department
    val session = exitState as AccountSession
    val runner = recordState as AdminRunner
    // The picker starts from the department's parentId, and its result replaces state.value.
    state.value = Im.parentPick(
        model as OrgManageScope,
        id,
        department.parentId,
        OrgAdminScreensLambda37(0, runner, session, id, uiState)
    )
}
        }
        return unit
    }
}
