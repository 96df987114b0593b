/*
 * Holds stateless one-line wrappers around text layout, input method and package manager APIs.
 * isBoring runs with fallback line spacing on and no metrics to reuse, and returns null when the
 * text does not fit the simple single-line case.
 */
package im.app.media

import android.content.pm.PackageManager
import android.graphics.text.LineBreakConfig
import android.text.BoringLayout
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristic
import android.text.TextPaint
import android.text.TextUtils
import android.view.inputmethod.EditorBoundsInfo

internal object OpenWithAppsExternalSyntheticApiModelOutline0 {
    /**
     * MATCH_DEFAULT_ONLY limits matches to activities that accept the default category.
     */
    fun resolveInfoFlags(): PackageManager.ResolveInfoFlags = PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
    fun newLineBreakConfigBuilder(): LineBreakConfig.Builder = LineBreakConfig.Builder()
    fun boringMetrics(text: CharSequence, paint: TextPaint, d: TextDirectionHeuristic): BoringLayout.Metrics? = BoringLayout.isBoring(text, paint, d, true, null)
    /**
     * fallbackLineSpacing comes before ellipsizeAt in this function but is passed last to the
     * constructor, so callers must follow this function's order, not the constructor's.
     */
    fun newBoringLayout(b: CharSequence, paint: TextPaint, outerwidth: Int, align: Layout.Alignment, spacingmult: Float, spacingadd: Float, metrics: BoringLayout.Metrics, includepad: Boolean, fallbackLineSpacing: Boolean, ellipsizeAt: TextUtils.TruncateAt?, ellipsizedWidth: Int) = BoringLayout(b, paint, outerwidth, align, spacingmult, spacingadd, metrics, includepad, ellipsizeAt, ellipsizedWidth, fallbackLineSpacing)
    fun newEditorBoundsInfoBuilder(): EditorBoundsInfo.Builder = EditorBoundsInfo.Builder()
    fun setLineBreakConfig(b: StaticLayout.Builder, l: LineBreakConfig) { b.setLineBreakConfig(l) }
}
