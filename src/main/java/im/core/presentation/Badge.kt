/*
 * A badge on an entry row is either a count shown as text or nothing.
 */
package im.core.presentation

/** 入口行右侧的角标。 */
sealed interface Badge {
    data class Count(val text: String) : Badge
    data object None : Badge
}
