/*
 * Clears the picked chat files through StorageSpace.chatFiles: clearChatFiles passes the map of
 * conversation id to kinds unchanged to clearChatFilesStep, which hands it to clear.
 */
package im.app.ui.me

import im.app.ImApplication
import im.app.media.ChatFileKind
import im.app.media.StorageSpace

suspend fun clearChatFilesStep(space: StorageSpace, targets: Map<Long, Set<ChatFileKind>>) = space.chatFiles.clear(targets)

/** 清理挑出的聊天文件：[targets] 为会话 id → 要清的那部分。 */
internal suspend fun clearChatFiles(app: ImApplication, space: StorageSpace, targets: Map<Long, Set<ChatFileKind>>) = clearChatFilesStep(space, targets)
