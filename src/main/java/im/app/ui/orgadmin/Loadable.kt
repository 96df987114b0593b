/*
 * Declaring out T and using Nothing lets Loading and Failed stand in for a Loadable of any type.
 */
package im.app.ui.orgadmin

/** Load state of a value: still loading, failed with a message, or ready. */
sealed interface Loadable<out T> {
    data object Loading : Loadable<Nothing>
    data class Failed(val message: String) : Loadable<Nothing>
    data class Ready<T>(val value: T) : Loadable<T>
}
