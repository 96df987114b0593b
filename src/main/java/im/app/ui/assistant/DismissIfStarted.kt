/*
 * Dismisses the sheet only when started holds true and busy is false.
 */
package im.app.ui.assistant

import androidx.compose.runtime.MutableState
import im.app.ui.components.SheetScope

suspend fun dismissIfStarted(busy: Boolean, sheet: SheetScope, started: MutableState<Boolean>) { if (started.value && !busy) sheet.dismiss() }
