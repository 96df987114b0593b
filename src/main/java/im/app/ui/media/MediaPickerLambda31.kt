/*
 * Holds the arguments for one of two composables, either OriginalToggle or CheckRow, which take
 * the same parameter shape. The two constructors differ only in the order of their first two
 * parameters, Boolean then String or String then Boolean. That order alone decides the id, and
 * both store into the same fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import im.app.ui.migrate.CheckRow

/** Composes [OriginalToggle] (id 0) or [CheckRow] (id 1). */
internal class MediaPickerLambda31 private constructor(
    private val `$image`: Boolean,
    private val `$title`: String,
    private val `$selected`: Boolean,
    private val `$onDismiss`: () -> Unit,
    private val `$busy`: Int,
    private val `$id`: Int,
) : (Composer, Int) -> Unit {
    /**
     * A String first selects id 1, CheckRow.
     */
    constructor(`$entry`: String, `$selected`: Boolean, `$enabled`: Boolean, `$onClick`: () -> Unit, `$busy`: Int) : this(`$selected`, `$entry`, `$enabled`, `$onClick`, `$busy`, 1)

    /**
     * A Boolean first selects id 0, OriginalToggle.
     */
    constructor(`$selected`: Boolean, `$title`: String, `$enabled`: Boolean, `$onClick`: () -> Unit, `$changed`: Int) : this(`$selected`, `$title`, `$enabled`, `$onClick`, `$changed`, 0)

    override fun invoke(p1: Composer, p2: Int) {
        when (`$id`) {
            // Both branches pass the same arguments, and the stored Int with its lowest bit set
            // becomes the changed flags.
            0 -> { (::OriginalToggle as (Boolean, String, Boolean, () -> Unit, Composer, Int) -> Unit)(`$image`, `$title`, `$selected`, `$onDismiss`, p1, updateChangedFlags(`$busy` or  0b0001))
            }
            else -> { (::CheckRow as (String, Boolean, Boolean, () -> Unit, Composer, Int) -> Unit)(`$title`, `$image`, `$selected`, `$onDismiss`, p1, updateChangedFlags(`$busy` or  0b0001))
            }
        }
    }
}
