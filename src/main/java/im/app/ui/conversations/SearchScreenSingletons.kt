/*
 * Holds four composable lambdas as singletons, each created once with a fixed key. Three are
 * lazy-list item bodies that draw the section labels for features, contacts and group chats, all
 * with the same padding. One is an avatar body. Each lambda draws its content unless the composer
 * is skipping and the change bits report no change, in which case it skips to its group end.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.conversations

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.ui.components.FieldLabel
import androidx.compose.ui.unit.Dp
import im.app.ui.components.FileHelperAvatar
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR

/** 搜索页的固定 Composable 片段：分组标题与头像。 */
internal object SearchScreenSingletons {
  val _lambda_1435483218: ComposableLambdaImpl = ComposableLambdaImpl(-1435483218, false, { _: LazyItemScopeImpl, p1: ComposerImpl, p2: Int ->
    if ((p2 and 0x11) != 16 || !p1.skipping) {
      // 54 and 0 are passed unchanged as FieldLabel's flag arguments.
      (@androidx.compose.runtime.Composable { FieldLabel("功能", Modifier.padding(start = PAGE_GUTTER, top = 14.dp, bottom = 6.dp)) } as (androidx.compose.runtime.Composer, Int) -> Unit)(p1, 54)
    } else {
      p1.skipToGroupEnd()
    }
  })

  val lambda1667165491: ComposableLambdaImpl = ComposableLambdaImpl(1667165491, false, { p1: ComposerImpl, p2: Int ->
    if ((p2 and 0b11) != 0b10 || !p1.skipping) {
      // Draws PERSON_AVATAR with the default modifier and 0b0110 as the flags.
      (@androidx.compose.runtime.Composable { FileHelperAvatar(PERSON_AVATAR,
        Modifier) } as (androidx.compose.runtime.Composer, Int) -> Unit)(p1, 0b0110)
    } else {
      p1.skipToGroupEnd()
    }
  })

  val lambda1464498149: ComposableLambdaImpl = ComposableLambdaImpl(1464498149, false, { _: LazyItemScopeImpl, p1: ComposerImpl, p2: Int ->
    if ((p2 and 0x11) != 16 || !p1.skipping) {
      (@androidx.compose.runtime.Composable { FieldLabel("联系人", Modifier.padding(start = PAGE_GUTTER, top = 14.dp, bottom = 6.dp)) } as (androidx.compose.runtime.Composer, Int) -> Unit)(p1, 54)
    } else {
      p1.skipToGroupEnd()
    }
  })

  val lambda2010890790: ComposableLambdaImpl = ComposableLambdaImpl(2010890790, false, { _: LazyItemScopeImpl, p1: ComposerImpl, p2: Int ->
    if ((p2 and 0x11) != 16 || !p1.skipping) {
      (@androidx.compose.runtime.Composable { FieldLabel("群聊", Modifier.padding(start = PAGE_GUTTER, top = 14.dp, bottom = 6.dp)) } as (androidx.compose.runtime.Composer, Int) -> Unit)(p1, 54)
    } else {
      p1.skipToGroupEnd()
    }
  })

}
