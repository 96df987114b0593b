/*
 * Wraps the camera screen's shared lambdas with composableLambdaInstance so that Compose tracks
 * each one under a fixed key.
 */
package im.app.ui.media

import androidx.compose.runtime.internal.composableLambdaInstance

object CameraCaptureLambdas {
    internal val lambda1319728309 = composableLambdaInstance(1319728309, false, CameraCaptureLambda.SPACER)
    internal val lambda219426984 = composableLambdaInstance(219426984, false, CameraCaptureLambda.EMPTY)
}
