package im.app.ui.me

import im.app.media.StorageSpace

suspend fun clearChatFilesStep(space: StorageSpace, targets: Map<*, *>) = space.chatFiles.clear(targets)
