/*
 * Holds shared composable lambdas for the camera screen, created once in the companion so every
 * use gets the same instance.
 */
package im.app.ui.media

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Composable lambda singletons for [CameraCapture]. */
internal class CameraCaptureLambda {
    companion object {
        /**
         * Takes up SHUTTER_SIZE of space and draws nothing.
         */
        internal val SPACER: @Composable () -> Unit = {
            Spacer(Modifier.size(SHUTTER_SIZE))
        }
        /**
         * Draws nothing at all.
         */
        internal val EMPTY: @Composable () -> Unit = {}
    }
}
