/*
 * Every updater state carries its update manifest and a forced flag.
 */
package im.app.update

import im.core.presentation.UpdateManifest

sealed interface AppUpdaterState {
    val manifest: UpdateManifest
    val forced: Boolean
}
