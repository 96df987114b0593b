/*
 * Replays the scan screen composable during recomposition. invoke takes the Composer from its
 * first argument and calls FileHash.ScanScreen again with the same values captured at
 * construction.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package im.app.ui.scan

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import im.core.sync.FileHash

/** 扫码页的重组回调：以同一组参数重新调用 [FileHash.ScanScreen]。 */
class ScanScreenLambda1(
    @JvmField val `$webView`: () -> Unit,
    @JvmField val `$canBack`: (Any?) -> Unit,
    @JvmField val `$host`: (Any?) -> Unit,
    @JvmField val `$exception`: (Any?) -> Unit,
    @JvmField val `$onBack$delegate`: (Any?, Any?) -> Unit,
    @JvmField val `$onOpenPerson`: (Any?, Any?) -> Unit,
    @JvmField val `$onOpenProfile`: (Any?, Any?) -> Unit,
    @JvmField val `$goWeb`: (Any?) -> Unit,
    @JvmField val `$weakDevice$delegate`: (Any?) -> Unit,
    @JvmField val `$pending`: String,
    @JvmField val `$viewModel`: (Any?, Any?, Any?) -> Unit,
    `$onBack`: Int,
) : (Any?, Any?) -> Any {
    /**
     * The second argument is ignored, and the call always returns Unit.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any {
        val composer = arg1 as Composer
        // The captured arguments go in the order they were stored, followed by the composer and
        // the flags produced by updateChangedFlags(1).
        FileHash.ScanScreen(
            `$webView`,
            `$canBack`,
            `$host`,
            `$exception`,
            `$onBack$delegate`,
            `$onOpenPerson`,
            `$onOpenProfile`,
            `$goWeb`,
            `$weakDevice$delegate`,
            `$pending`,
            `$viewModel`,
            composer,
            updateChangedFlags(1),
        )
        return Unit
    }
}
