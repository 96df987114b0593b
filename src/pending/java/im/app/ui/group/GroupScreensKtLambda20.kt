/*
 * Handles a submitted string in one of two ways, fixed by which public constructor was used. The
 * two constructors differ only in parameter order, and that order alone sets classId. classId 0
 * closes the dialog and saves the text through CloseableKt.`GroupSettingsScreen$run$default`.
 * classId 1 sets the dialog, error and busy states itself and launches its own coroutine on
 * session.scope.
 */
package im.app.ui.group

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.`AccountSession$saveDraft$2`
import kotlin.io.CloseableKt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GroupScreensKtLambda20 private constructor(
    private val classId: Int,
    private val dialogState: MutableState<Any?>,
    private val session: AccountSession,
    private val groupId: Long,
    private val errorState: MutableState<Any?>,
    private val busyState: MutableState<Any?>,
    private val activeFlag: BooleanArray,
) : (String) -> Unit {
    constructor(
        dialogState: MutableState<Any?>,
        session: AccountSession,
        groupId: Long,
        errorState: MutableState<Any?>,
        busyState: MutableState<Any?>,
        activeFlag: BooleanArray,
    ) : this(0, dialogState, session, groupId, errorState, busyState, activeFlag)

    constructor(
        session: AccountSession,
        dialogState: MutableState<Any?>,
        errorState: MutableState<Any?>,
        busyState: MutableState<Any?>,
        groupId: Long,
        activeFlag: BooleanArray,
    ) : this(1, dialogState, session, groupId, errorState, busyState, activeFlag)

    override fun invoke(text: String) {
        when (classId) {
            0 -> {
                // This branch clears the dialog with null before the save is handed off.
                dialogState.value = null
                val action = `AccountSession$saveDraft$2`(session, groupId, text, null, 1)
                CloseableKt.`GroupSettingsScreen$run$default`(session, errorState, busyState, activeFlag, action, null, 96)
            }

            else -> {
                // This branch stores false rather than null. It clears the error and sets busy
                // before launching, so the UI shows progress at once. The job also receives these
                // states and activeFlag.
                dialogState.value = false
                errorState.value = null
                busyState.value = true
                val job = `GroupNoticeScreenKt$GroupNoticeScreen$5$1$1`(
                    session,
                    groupId,
                    text,
                    activeFlag,
                    errorState,
                    dialogState,
                    busyState,
                    null,
                )
                // Dispatchers.Main.immediate starts the job without a dispatch when already on the
                // main thread; because it runs on session.scope, leaving the composition does not
                // by itself cancel it.
                session.scope.launch(Dispatchers.Main.immediate, block = job)
            }
        }
    }
}
