/*
 * Click listener for the login screen's legal text that opens one of two fixed pages through
 * onOpenUrl.
 */
package im.app.ui.login

import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener

class LoginLegalLinkListener(
    val onOpenUrl: (String) -> Unit,
    val classId: Int,
) : LinkInteractionListener {
    override fun onClick(annotation: LinkAnnotation) {
        // 0 opens the agreement page; every other value opens the privacy page.
        when (classId) {
            0 -> onOpenUrl("https://legal.example/agreement.html")
            else -> onOpenUrl("https://legal.example/privacy.html")
        }
    }
}
