/*
 * Wraps eighteen fixed arguments into a callable that can be run inside a composition: invoking it
 * calls SettingsScreen with the captured values. The arguments are passed by position, so adding,
 * removing or reordering a SettingsScreen parameter means changing the constructor and this call
 * together.
 */
package im.app.ui.me

import androidx.compose.runtime.Composable
import im.app.AccountSession
import im.app.ImApplication

// Holds the arguments of a settings screen call so that it can be composed again with the same values.
class SettingsScreenLambda11(private val application: ImApplication,private val action1: () -> Unit,private val action2: () -> Unit,private val action3: () -> Unit,private val action4: () -> Unit,private val action5: () -> Unit,private val action6: (String) -> Unit,private val label: String,private val action8: () -> Unit,private val action9: () -> Unit,private val action10: () -> Unit,private val action11: () -> Unit,private val action12: () -> Unit,private val action13: () -> Unit,private val action14: () -> Unit,private val session: AccountSession,private val action16: () -> Unit,private val action17: () -> Unit) {
    @Composable
    operator fun invoke() {
        SettingsScreen(application,action1,action2,action3,action4,action5,action6,label,action8,action9,action10,action11,action12,action13,action14,session,action16,action17)
    }
}
