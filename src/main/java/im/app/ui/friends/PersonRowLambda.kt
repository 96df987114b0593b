/*
 * Draws a person row's avatar through a callable class, passing userId and a disabled flag along
 * with the name.
 */
package im.app.ui.friends

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import im.app.ui.components.Avatar
import im.app.ui.components.PERSON_AVATAR
import im.core.model.User

/** 名字行的头像：有用户用用户名，否则用 title。 */
internal class PersonRowLambda(private val title: String, private val user: User?, private val userId: Long) {
    @Composable
    operator fun invoke() {
        val u = user
        // The avatar is disabled only when a user exists and isDisabled is true, so a null user
        // shows as enabled.
        Avatar(u?.name ?: title, userId, PERSON_AVATAR, modifier = if (u?.isDisabled == true) Modifier.alpha(0.5f) else Modifier)
    }
}
