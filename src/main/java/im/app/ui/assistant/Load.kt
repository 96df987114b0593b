/*
 * Models a load as loading, ready with a value, or offline.
 */
package im.app.ui.assistant

/** Estado de load (Loading / Ready / Offline). */
sealed interface Load {
    data object Loading : Load

    data class Ready<T>(val value: T) : Load

    data object Offline : Load
}
