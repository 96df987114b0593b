/*
 * Wraps a person-style avatar for a name and id as composable content, passing through whether it
 * is drawn disabled.
 */
package im.app.ui.contacts

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import im.app.ui.components.Avatar
import im.app.ui.components.PERSON_AVATAR

private class TenantLinkAvatarContent(private val name: String?, private val id: Long, private val disabled: Boolean) : @Composable () -> Unit {
  @Composable override fun invoke() {
    Avatar(
      name.orEmpty(),
      id,
      PERSON_AVATAR,
      modifier = if (disabled) Modifier.alpha(0.5f) else Modifier,
    )
  }
}
