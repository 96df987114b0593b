package im.app.ui.container

import androidx.compose.runtime.Composable
import im.app.AccountSession
import im.app.ImApplication
import im.data.network.AuthCodeDto
import kotlinx.serialization.json.JsonObject

/** Re-invokes the AppContainer Compose function for recomposition. */
fun AppContainerRecomposeAction(
    application: ImApplication,
    session: AccountSession,
    time: Long,
    appId: String,
    onClose: () -> Unit,
    onOpenApp: (JsonObject?) -> Unit,
    launchCode: AuthCodeDto?,
): @Composable () -> Unit = {
    AppContainerScreen(
        application,
        session,
        time,
        appId,
        onClose,
        onOpenApp,
        launchCode,
    )
}
