/*
 * Composes an Avatar whose name and size depend on classId: 0 reads a nullable User's name, 1 asks
 * a NameResolver for id's name, and others cast source to String.
 */
package im.app.ui.orgadmin

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import im.app.ui.components.Avatar
import im.app.ui.components.PERSON_AVATAR
import im.core.model.User
import im.core.presentation.NameResolver

private class AdminAvatarContent(
  private val classId: Int,
  private val source: Any?,
  private val id: Long
) {
  @Composable
  operator fun invoke() {
                Avatar(
                when (this.classId) {
            0 -> (source as User?)?.name
            1 -> (source as NameResolver).name(id)
            else -> source as String
        } ?: "",
                id,
                if (this.classId == 0 || this.classId == 1) PERSON_AVATAR else 40.dp,
            )
  }
}
