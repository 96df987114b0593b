/*
 * Stores a fresh deferred in waiting[0] before launching the intent, then suspends until something
 * completes that deferred with the ActivityResult.
 */
package im.app.ui.verify

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import kotlinx.coroutines.CompletableDeferred

internal suspend fun rememberVerifyFlowResult(
    intent: Intent, waiting: Array<CompletableDeferred<ActivityResult>?>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
): ActivityResult {
    val d = CompletableDeferred<ActivityResult>().also { waiting[0] = it }
    launcher.launch(intent)
    return d.await()
}
