/*
 * Handles taps on the screen: kinds 0 and 1 set the feedback type to 1 or 2, and any other kind
 * flips includeCrash.
 */
package im.app.ui.me.feedback

/** 0、1:切换反馈类型;其余:切换是否附带崩溃日志。 */
class `FeedbackSubmitScreenKt$FeedbackSubmitScreen$2$2$1$$ExternalSyntheticLambda0`(
    val model: FeedbackSubmitViewModel,
    val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> model.type = 1
            1 -> model.type = 2
            else -> model.includeCrash = !model.includeCrash
        }
    }
}
