/*
 * Serializable value type for a card's status text and color; both fall back to defaults when
 * absent. Equality, hashing and toString all use both fields.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
public class CardStatus(
    public val text: String = "",
    public val color: String = "default",
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CardStatus) return false
        if (text != other.text) return false
        if (color != other.color) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is the text hash times 31 plus the color hash, which matches the two-field
        // equals.
        return text.hashCode() * 31 + color.hashCode()
    }

    override fun toString(): String {
        return "CardStatus(text=$text, color=$color)"
    }
}
