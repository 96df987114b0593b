package im.app.ui.container

import androidx.compose.runtime.Composable
import im.app.AccountSession
import im.app.ImApplication
import im.data.network.AuthCodeDto

/** Re-invokes the AppContainer Compose function for recomposition. */
fun AppContainerRecomposeAction(
    application: ImApplication,
    session: AccountSession,
    appId: Long,
    path: String,
    onClose: () -> Unit,
    onOpenApp: (String) -> Unit,
    launchCode: AuthCodeDto?,
): @Composable () -> Unit = {
    AppContainerScreen(
        application,
        session,
        appId,
        path,
        onClose,
        onOpenApp,
        launchCode,
    )
}
