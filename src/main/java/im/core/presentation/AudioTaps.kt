/*
 * Maps a tap on a voice bubble to one Step and gives each Sign a new, larger ticket, so callers
 * can check it against last.
 */
package im.core.presentation

/** 语音条的点按：正在播的再点就停，否则先签名地址再播；只认最后一次点按。 */
class AudioTaps {
    /** 最近一次要播放的点按序号。 */
    var last = 0L
        private set

    sealed interface Step {
        data object Stop : Step
        data object Ignore : Step
        data class Sign(val ticket: Long) : Step
    }

    fun tap(id: Long, url: String, playing: Long?): Step = when {
        playing == id -> Step.Stop
        url.isEmpty() -> Step.Ignore
        else -> Step.Sign(++last)
    }
}
