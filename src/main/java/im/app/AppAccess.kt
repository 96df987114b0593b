/*
 * Models an app as unresolved, refused, or visible with its WorkbenchApp.
 */
package im.app

import im.core.model.WorkbenchApp

internal sealed interface AppAccess {
    data object Unknown : AppAccess

    data object Denied : AppAccess

    data class Visible(
        val app: WorkbenchApp,
    ) : AppAccess
}
