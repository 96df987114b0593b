package im.app.ui.assistant

import java.io.File

/** 关页时释放未用掉的附件草稿，并删除已发送的临时文件。 */
internal suspend fun AssistantViewModel.releaseOnCleared(left: List<AttachmentDraft>, sent: List<String>) { left.forEach { release(it) }; sent.forEach { File(it).delete() } }
