/*
 * The avatar route opener that AvatarNavigator holds twice: view opens the full-size avatar,
 * crop opens the crop page for a picked image.
 */
package im.app

import android.net.Uri

/** Opens "avatar/view?url=" (crop false) or "avatar/crop?uri=" (crop true) for the given address. */
class `MainActivityKt$$ExternalSyntheticLambda12`(
    private val nav: TapNav,
    private val crop: Boolean,
) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        nav.open(if (crop) "avatar/crop?uri=" + Uri.encode(p1.orEmpty()) else "avatar/view?url=" + Uri.encode(p1.orEmpty()))
    }
}
