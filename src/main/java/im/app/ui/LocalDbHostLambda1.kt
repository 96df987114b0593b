/*
 * Wraps the LocalDbHost composable as a two-argument lambda that takes a Composer and changed
 * flags. It always renders with the captured graph and the changed flag computed by
 * updateChangedFlags(1).
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.AppGraph
import im.app.LocalDbHost

class LocalDbHostLambda1(
    private val graph: AppGraph,
    changed: Int,
    private val classId: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        when (classId) {
            // Both branches make the same call, and the changedFlags argument passed in is not
            // read.
            0 -> (::LocalDbHost as (AppGraph, Composer, Int) -> Unit)(graph, composer as Composer, updateChangedFlags(1))
            else -> (::LocalDbHost as (AppGraph, Composer, Int) -> Unit)(graph, composer as Composer, updateChangedFlags(1))
        }
        return Unit
    }
}
