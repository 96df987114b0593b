/*
 * Supplies Compose pieces for the map screen: a fixed-size pin image and a remembered
 * TextureMapView. rememberMapView records privacy consent before it builds the view. It creates
 * the view once, with SDK controls and rotate and tilt gestures off. A lifecycle observer passes
 * the host's resume and pause on to the view.
 */
package im.app.ui.location

import android.os.Bundle
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.amap.api.maps.TextureMapView
import com.jk.im.R

/** 定位插针的尺寸。 */
val MAP_PIN_WIDTH = 18.dp
val MAP_PIN_HEIGHT = 30.dp

/** 地图中心的定位插针。 */
@Composable
fun MapPin(modifier: Modifier = Modifier) {
  Image(
    painter = painterResource(R.drawable.ic_map_pin),
    contentDescription = null,
    modifier = modifier.size(width = MAP_PIN_WIDTH, height = MAP_PIN_HEIGHT),
  )
}

/**
 * 记住一个高德 [TextureMapView]，并把宿主生命周期的 ON_RESUME/ON_PAUSE 转发给它。
 */
@Composable
fun rememberMapView(): TextureMapView {
  val context = LocalContext.current
  // 先于 SDK 首次访问完成隐私初始化。
  val view = remember {
    Amap.init(context)
    TextureMapView(context).apply {
      // Given an empty Bundle, so no saved map state is restored.
      onCreate(Bundle())
      // 关闭缩放按钮、定位按钮、旋转/俯仰手势和 SDK 比例尺。
      map.uiSettings.apply {
        isZoomControlsEnabled = false
        isMyLocationButtonEnabled = false
        isRotateGesturesEnabled = false
        isTiltGesturesEnabled = false
        isScaleControlsEnabled = false
      }
    }
  }
  // The view lives as long as this composition, so it is destroyed when the composable leaves.
  DisposableEffect(view) {
    onDispose { view.onDestroy() }
  }
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // Keyed on lifecycle: a new owner runs onDispose to drop the old observer and adds a fresh one,
  // while the unkeyed remember keeps the same view.
  DisposableEffect(lifecycle) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_RESUME -> view.onResume()
        Lifecycle.Event.ON_PAUSE -> view.onPause()
        else -> {}
      }
    }
    // An observer added while the host is already resumed is brought up to ON_RESUME at once, so
    // the view resumes without waiting for a new event.
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer) }
  }
  return view
}
