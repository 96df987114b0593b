/*
 * Groups an emoji with a title and a names string into one value.
 */
package im.core.presentation

object ReactionTexts {

    data class WhoGroup(val emoji: String, val title: String, val names: String)
}
