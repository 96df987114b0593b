/*
 * Sets a graphics layer's alpha from an Animatable's current value each time the layer block runs.
 */
package im.app.ui.media

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.GraphicsLayerScope

private class GraphicsAlphaLambda(
  private val animatable: Animatable<*, *>,
) : (GraphicsLayerScope) -> Unit {
  override fun invoke(scope: GraphicsLayerScope) {
    scope.alpha = (animatable.value as Number).toFloat()
  }
}
