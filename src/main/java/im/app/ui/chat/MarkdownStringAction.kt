/*
 * Wraps a captured string and a one-argument action into a no-argument callback, with the kind
 * choosing the behaviour. Kinds 0 to 5 and 7, and any kind outside 0 to 9, pass the string
 * unchanged.
 */
package im.app.ui.chat

// Passes the captured string to an action; kind 6 skips an empty string, kind 8 drops the last
// character and kind 9 passes only the first character.
class MarkdownStringAction : Function0<Any> {
    private val text: String
    private val kind: Int
    private val item: Function1<Any?, Any?>

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                item.invoke(text)
                return Unit
            }
            1 -> {
                item.invoke(text)
                return Unit
            }
            2 -> {
                item.invoke(text)
                return Unit
            }
            3 -> {
                item.invoke(text)
                return Unit
            }
            4 -> {
                item.invoke(text)
                return Unit
            }
            5 -> {
                item.invoke(text)
                return Unit
            }
            6 -> {
                // For empty text the action is not called at all.
                if (text.length > 0) {
                    item.invoke(text)
                }
                return Unit
            }
            7 -> {
                item.invoke(text)
                return Unit
            }
            8 -> {
                // dropLast(1) turns "abc" into "ab". An empty string stays empty, and the action
                // is still called with it.
                val trimmed = text.dropLast(1)
                item.invoke(trimmed)
                return Unit
            }
            9 -> {
                // Requires a non-empty string, since text[0] throws on empty text. The action
                // receives a Char rather than a String.
                val first = text[0]
                item.invoke(first)
                return Unit
            }
        }
        item.invoke(text)
        return Unit
    }

    constructor(kind: Int, text: String, item: Function1<Any?, Any?>) {
        this.kind = kind
        this.item = item
        this.text = text
    }

    /**
     * The two-argument constructor fixes kind to 6, the branch that skips empty text.
     */
    constructor(text: String, item: Function1<Any?, Any?>) : this(6, text, item)
}
