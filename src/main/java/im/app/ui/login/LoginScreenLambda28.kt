/*
 * Re-runs FileHash.EntryStep with the login mode, phone, notice state, boolean options and callbacks
 * captured for the entry step. Thirteen values take up more than one changed-flags word, so two
 * words are captured and rebuilt. Both branches are identical, so classId does not affect the
 * call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.login

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

import im.app.AppGraph
import im.core.presentation.LoginMode
import im.core.presentation.SmsSendOutcome
import androidx.compose.runtime.MutableState

/** Recomposes the entry step with the captured arguments. */
class LoginScreenLambda28(
    val graph: AppGraph,
    val mode: LoginMode,
    val phone: String,
    val onPhoneChange: (String) -> Unit,
    val adding: Boolean,
    val notice: MutableState<String?>,
    val waiting: Boolean,
    val onEnterCode: () -> Unit,
    val sendCode: suspend (String) -> SmsSendOutcome,
    val onCodeSent: (String, String, SmsSendOutcome) -> Unit,
    val onSwitch: () -> Unit,
    val onMigrate: () -> Unit,
    val signupHint: Boolean,
    val changed: Int,
    val changed1: Int,
    val classId: Int,
) : (Any?, Any?) -> Any? {

    override fun invoke(composer: Any?, changedArg: Any?): Any? {
        val impl = composer as ComposerImpl
        when (classId) {
            0 -> {
                // Only the first word gets the low bit, because the force signal lives in the
                // first changed-flags word.
                val updateChangedFlags = updateChangedFlags(changed or 1)
                // The second word is only passed through updateChangedFlags, without ORing 1,
                // since it carries per-parameter bits only.
                val updateChangedFlags1 = updateChangedFlags(changed1)
                (@androidx.compose.runtime.Composable { EntryStep(graph, mode, phone, onPhoneChange, adding, notice, waiting,
                    onEnterCode, sendCode, onCodeSent, onSwitch, onMigrate, signupHint,
                    ) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, updateChangedFlags)
                return Unit
            }
            else -> {
                val updateChangedFlags = updateChangedFlags(changed or 1)
                val updateChangedFlags1 = updateChangedFlags(changed1)
                // The same call as in branch 0, so any change to EntryStep's parameters must be
                // made in both branches.
                (@androidx.compose.runtime.Composable { EntryStep(graph, mode, phone, onPhoneChange, adding, notice, waiting,
                    onEnterCode, sendCode, onCodeSent, onSwitch, onMigrate, signupHint,
                    ) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, updateChangedFlags)
                return Unit
            }
        }
    }
}
