/*
 * Draws a member row's avatar, with classId choosing the variant. Values 0–2 give a name-based
 * avatar at `PERSON_AVATAR` size, 3 gives a 40 dp avatar with `user.avatar`, and any other value
 * gives the default size with `highlighted` set.
 */
package im.app.ui.container

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import im.app.ui.components.Avatar
import im.app.ui.components.PERSON_AVATAR
import im.core.model.User

/**
 * 成员行的头像 lambda,按 classId 分发。
 */
internal class MemberRowAvatar(
    private val user: User,
    private val classId:Int,
) {
    @Composable operator fun invoke() {
        when(classId){
            0-> Avatar(
                name = user.name,
                userId = user.userId,
                size = PERSON_AVATAR,
            )

            // Same arguments as branch 0, so 0, 1 and 2 look identical.
            1,2 -> Avatar(
                name = user.name,
                userId = user.userId,
                size = PERSON_AVATAR,
            )

            // This is the only branch that passes `avatarUrl` and overrides the size.
            3-> Avatar(
                name = user.name,
                userId = user.userId,
                size = 40.dp,
                avatarUrl = user.avatar,
            )
            else->Avatar(
                name = user.name,
                userId = user.userId,
                size = PERSON_AVATAR,
            )
        }
    }
}
