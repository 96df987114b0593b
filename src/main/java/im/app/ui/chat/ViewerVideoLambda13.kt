@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
/*
 * Holds the arguments for one SeekBar (ViewerVideo.kt) call and emits it when invoked with a composer
 * as p1, passing the stored changed bits with the lowest bit set; p2 is not read.
 */
package im.app.ui.chat

import androidx.compose.runtime.Composer

import androidx.compose.runtime.updateChangedFlags


import kotlin.Unit

class ViewerVideoLambda13(
    private val progress: Float,
    private val onSeek: (Float) -> Unit,
    private val onSeekEnd: (Float) -> Unit,
    private val modifier: androidx.compose.ui.Modifier,
    private val changed: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as androidx.compose.runtime.ComposerImpl
        val updateChangedFlags = updateChangedFlags(changed or 1)
        (::SeekBar as (Float, (Float) -> Unit, (Float) -> Unit, androidx.compose.ui.Modifier, Composer, Int) -> Unit)(progress, onSeek, onSeekEnd, modifier, composer, updateChangedFlags)
        return Unit
    }
}
