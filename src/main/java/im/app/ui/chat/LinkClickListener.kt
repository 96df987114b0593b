/*
 * Forwards a click to onLink with the URL of the TextLinks.Link it was built with, ignoring the
 * LinkAnnotation passed to onClick.
 */
package im.app.ui.chat

import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import im.core.presentation.TextLinks

class LinkClickListener(
    val onLink: Function1<String, Unit>,
    val link: TextLinks.Link,
) : LinkInteractionListener {
    override fun onClick(annotation: LinkAnnotation) {
        onLink(link.url)
    }
}
