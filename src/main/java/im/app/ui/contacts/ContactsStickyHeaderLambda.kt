/*
 * Draws the contacts list's sticky header as a SectionHeader with a fixed label, skipping
 * recomposition when allowed.
 */
package im.app.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

@Suppress("UNCHECKED_CAST")
internal object ContactsStickyHeaderLambda : Function3<LazyItemScope, Composer, Int, Unit> {
    private val header: @Composable (String) -> Unit = ::SectionHeader

    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Nothing changed and the composer allows skipping: reuse the previous group.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The label is a literal, so every invocation renders the same header text.
            (header as (String, Composer, Int) -> Unit)("外部联系人", composer, 6)
        }
    }
}
