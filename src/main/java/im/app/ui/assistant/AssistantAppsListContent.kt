/*
 * Composable-lambda object that draws the assistant apps list from the captured list and modifier.
 * It recomputes the changed flags from a fixed value instead of using the incoming changed
 * argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.assistant

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composer

internal class AssistantAppsListContent(
    private val list: List<*>,
    private val modifier: Modifier,
    unused: Int,
    private val classId: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> { val u = updateChangedFlags(1); (::AssistantAppsList as (List<*>, Modifier, Composer, Int) -> Unit)(list, modifier, composer, u) }
            else -> { val u = updateChangedFlags(1); (::AssistantAppsList as (List<*>, Modifier, Composer, Int) -> Unit)(list, modifier, composer, u) }
        }
    }
}
