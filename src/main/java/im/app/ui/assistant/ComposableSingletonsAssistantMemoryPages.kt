/*
 * Wraps the 24 dp bottom spacer item content in a shared, untracked ComposableLambda instance.
 */
package im.app.ui.assistant

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

val `_lambda$_348659408`: ComposableLambda =
    composableLambdaInstance(-348659408, false, AssistantPagesLambda.spacer24)
