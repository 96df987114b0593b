package im.app.ui.assistant

import java.io.File

/** 语音转写结束后删除临时音频文件。 */
@Suppress("BlockingMethodInNonBlockingContext")
internal suspend fun AssistantViewModel.deleteRecognizedAudio(audio: File): Boolean = audio.delete()
