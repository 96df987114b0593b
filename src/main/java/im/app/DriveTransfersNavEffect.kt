/*
 * Bridges a Drive transfers open request into navigation: a true flag clears the service's shared
 * pendingOpen state and then opens the transfers list route.
 */
package im.app

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import im.app.drive.DriveTransferService

/**
 * When the "open Drive transfers" flag is set, clears the service's pending-open
 * flag and navigates to the transfers list. The flag itself is left unchanged.
 */
internal fun driveTransfersNavEffect(
    openFlag: State<Boolean>,
    nav: NavHostController,
) {
    if (openFlag.value) {
        DriveTransferService.pendingOpen.value = false
        nav.navigate("drive/transfers")
    }
}
