/*
 * Builds item-content lambdas for lazy lists and grids. Each factory captures its callback once
 * and returns a composable lambda that takes an index and an item, so the same callback serves
 * every item. Only the markdown lambda uses the index.
 */
package im.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.components.Avatar
import im.app.ui.components.GroupAvatar
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.conversations.ResultRow
import im.core.model.GroupInfo
import im.core.model.User
import im.core.presentation.MdBlock
import im.core.presentation.ProfileRules

/** Item content for one emoji page: a grid of tap-to-insert cells. */
internal fun emojiPageItemContent(
    onPick: (String) -> Unit
): @Composable LazyGridItemScope.(Int, String) -> Unit = { _, e ->
    EmojiCell(e, onPick)
}

/** Item content for a markdown block list; every block after the first gets 6dp top spacing. */
internal fun markdownItemContent(
    onLink: (String) -> Unit
): @Composable LazyItemScope.(Int, MdBlock) -> Unit = { index, block ->
    MarkdownPart(block, onLink, Modifier.padding(top = if (index == 0) 0.dp else 6.dp))
}

/** Item content for a user result: name, IM id label and work status; tapping picks the user. */
internal fun userResultItemContent(
    onPick: (User) -> Unit
): @Composable LazyItemScope.(Int, User) -> Unit = { _, user ->
    ResultRow(user.name, ProfileRules.imIdLabel(user), { onPick(user) }, user.workStatus) {
        // The trailing lambda supplies the row's inner content, and the tap handler wraps onPick
        // so that it receives this row's user.
        Avatar(user.name, user.userId, PERSON_AVATAR, avatarUrl = user.avatar)
    }
}

/** Item content for a group result: name and member count; tapping opens the group. */
internal fun groupResultItemContent(
    onOpen: (GroupInfo) -> Unit
): @Composable LazyItemScope.(Int, GroupInfo) -> Unit = { _, info ->
    ResultRow(info.name, "${info.memberCount} \u4eba", { onOpen(info) }) {
        // The second text is the member count followed by a fixed suffix; unlike the user row, no
        // work status is passed.
        GroupAvatar(info, PERSON_AVATAR)
    }
}
