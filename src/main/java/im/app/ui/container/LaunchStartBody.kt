package im.app.ui.container

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs one launch attempt in its own coroutine scope. */
suspend fun launchStartBody(
    controller: ContainerController,
    web: MutableState<ContainerWebView?>,
    applicationContext: Context,
    scope: CoroutineScope,
) = coroutineScope { loadUrlIntoWeb(controller, web, applicationContext, scope) }
