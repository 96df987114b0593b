/*
 * Holds the 12 dp bottom spacer item content as one untracked ComposableLambda instance.
 */
package im.app.ui.assistant

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

val `lambda$641067853`: ComposableLambda =
    composableLambdaInstance(641067853, false, AssistantPagesLambda.spacer12)
