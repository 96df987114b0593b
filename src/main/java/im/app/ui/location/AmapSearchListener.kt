/*
 * Turns a keyword POI search result into a list of Place and resumes the caller with it. A
 * non-success code or missing result gives null; otherwise the list may be empty. The single-item
 * and visual-search callbacks do nothing.
 */
package im.app.ui.location

import com.amap.api.services.core.PoiItemV2
import com.amap.api.services.poisearch.PoiResultV2
import com.amap.api.services.poisearch.PoiSearchV2
import com.amap.api.services.poisearch.VisualSearchResult
import im.core.model.ImLog
import im.core.presentation.Place
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** 关键词 POI 搜索结果回调，只解析为 UI 共用的 [Place] 并恢复 continuation。 */
internal class AmapSearchListener(private val cont: CancellableContinuation<List<Place>?>) :
  PoiSearchV2.OnPoiSearchListener {

  override fun onPoiItemSearched(item: PoiItemV2?, rCode: Int) {}

  override fun onPoiSearched(result: PoiResultV2?, rCode: Int) {
    if (!cont.isActive) return
    // 1000 为成功码。
    if (rCode != 1000 || result == null) {
      ImLog.w("Amap", "poi search failed code=$rCode")
      cont.resume(null)
      return
    }
    val list =
      (result.pois ?: emptyList()).mapNotNull { item ->
        val ll = item.latLonPoint ?: return@mapNotNull null
        // The fallback for a blank snippet joins city and district with no separator and skips
        // blank parts, so city A with a null district gives just A.
        val area = listOf(item.cityName, item.adName).filter { !it.isNullOrBlank() }.joinToString("")
        Place(ll.latitude, ll.longitude, item.title.orEmpty(), item.snippet.orEmpty().ifBlank { area })
      }.filter { it.name.isNotBlank() }
    cont.resume(ArrayList(list))
  }

  override fun onVisualSearched(result: VisualSearchResult?, rCode: Int) {}
}
