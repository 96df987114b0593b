/*
 * Wraps the navigation-bar spacer item content in a shared, untracked ComposableLambda instance.
 */
package im.app.ui.assistant

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

val `lambda$428908516`: ComposableLambda =
    composableLambdaInstance(428908516, false, AssistantPagesLambda.navigationBarsSpacer)
