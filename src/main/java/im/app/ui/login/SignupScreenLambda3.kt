/*
 * Click listener for a terms link in the signup text. The captured index picks which fixed page
 * address is written into openUrl.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener

/** 条款链接的点击回调：0 打开用户协议，其余打开隐私政策。 */
internal class SignupScreenLambda3(
    private val openUrl: MutableState<String?>,
    private val which: Int,
) : LinkInteractionListener {
    override fun onClick(link: LinkAnnotation) {
        // Any index other than 0, including negatives, selects the privacy page.
        when (which) {
            0 -> openUrl.value = "https://app.example/agreement.html"
            else -> openUrl.value = "https://app.example/privacy.html"
        }
    }
}
