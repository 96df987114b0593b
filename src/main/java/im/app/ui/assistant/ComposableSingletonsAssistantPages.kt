/*
 * Wraps the centered spinner list item in a shared, untracked ComposableLambda instance.
 */
package im.app.ui.assistant

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

val `lambda$251452262`: ComposableLambda =
    composableLambdaInstance(251452262, false, AssistantPagesLambda.spinnerItem)
