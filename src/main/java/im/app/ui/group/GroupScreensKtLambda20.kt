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
                @Suppress("UNCHECKED_CAST")
                val busy = busyState as MutableState<Boolean>
                busy.value = true
                session.scope.launch(Dispatchers.Main.immediate) {
                    runGroupAction(busy, activeFlag, { session.renameGroup(true, groupId, text) }, {}) { groupError(it, false) }
                }
            }

            else -> {
                // This branch stores false rather than null. It clears the error and sets busy
                // before launching, so the UI shows progress at once. The job also receives these
                // states and activeFlag.
                dialogState.value = false
                errorState.value = null
                busyState.value = true
                @Suppress("UNCHECKED_CAST")
                val job: suspend kotlinx.coroutines.CoroutineScope.() -> Unit = {
                    saveGroupNotice(
                        session,
                        groupId,
                        text,
                        activeFlag,
                        errorState as MutableState<String>,
                        dialogState as MutableState<Boolean>,
                        busyState as MutableState<Boolean>,
                    )
                }
                // Dispatchers.Main.immediate starts the job without a dispatch when already on the
                // main thread; because it runs on session.scope, leaving the composition does not
                // by itself cancel it.
                session.scope.launch(Dispatchers.Main.immediate, block = job)
            }
        }
    }
}
