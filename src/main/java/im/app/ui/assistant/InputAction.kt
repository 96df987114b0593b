/*
 * Routes text to the view model: classIds 0 and 1 send it, and any other id stores it as the
 * input.
 */
package im.app.ui.assistant

class InputAction(private val model: AssistantViewModel, private val classId: Int) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        when (classId) {
            0 -> model.send(p1 as String)
            1 -> model.send(p1 as String)
            else -> model.input = p1 as String
        }
        return Unit
    }
}
