package im.app.ui.assistant

import java.io.File

/** 读取语音转写的临时音频字节。 */
@Suppress("BlockingMethodInNonBlockingContext")
internal suspend fun AssistantViewModel.readRecognizedAudioBytes(audio: File): ByteArray = audio.readBytes()
