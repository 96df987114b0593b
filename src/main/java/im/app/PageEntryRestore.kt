/*
 * Passes the entry to the restore callback, if one is given.
 */
package im.app

import androidx.navigation.NavBackStackEntry

suspend fun restorePageEntry(onRestored: ((NavBackStackEntry) -> Unit)?, entry: NavBackStackEntry) {
    if (onRestored != null) onRestored(entry)
}
