/*
 * Meets Compose's DisposableEffect contract with a dispose that does nothing.
 */
package im.app

import androidx.compose.runtime.DisposableEffectResult

// For effects that have nothing to restore when they leave.
internal class EmptySystemBarsDisposable : DisposableEffectResult {
    override fun dispose() {}
}
