/*
 * Stores the arguments of one composable call so it can be replayed later as a (composer, changed)
 * function: classId 0 calls DeptRow and classId 1 calls RoundButton. Each public constructor fixes
 * classId and fills the shared fields. invoke then casts content back to the type that constructor
 * accepted, so a mismatched classId would fail the cast.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.org

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer

// classId 0：部门行重组；classId 1：圆形按钮重组
internal class OrgTreeScreenLambda1 private constructor(
    val classId: Int,
    val text: String,
    val first: Int,
    val second: Int,
    val flag: Boolean,
    val otherFlag: Boolean,
    val action: Function0<*>,
    val content: Function<*>,
) : Function2<Any?, Any?, Any?> {

    constructor(
        text: String,
        first: Int,
        second: Int,
        flag: Boolean,
        otherFlag: Boolean,
        action: Function0<*>,
        content: Function0<*>,
        ignored: Int,
    ) : this(0, text, first, second, flag, otherFlag, action, content)

    /**
     * For RoundButton, first becomes the base of the changed flags (ORed with 1) and second is
     * passed through as the last argument, so these two fields mean something else than in the
     * DeptRow case.
     */
    constructor(
        text: String,
        flag: Boolean,
        otherFlag: Boolean,
        action: Function0<*>,
        content: ComposableLambdaImpl,
        first: Int,
        second: Int,
    ) : this(1, text, first, second, flag, otherFlag, action, content)

    /**
     * The changed argument is never read; the flags are rebuilt from stored values, and the result
     * is always Unit.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        when (classId) {
            0 -> (::DeptRow as (String, Int, Int, Boolean, Boolean, (() -> Unit)?, () -> Unit, Composer, Int) -> Unit)(
                text, first, second, flag, otherFlag, action as () -> Unit, content as () -> Unit,
                composer as ComposerImpl, updateChangedFlags(1)
            )
            else -> (@Composable {
                RoundButton(text, flag, otherFlag, action as () -> Unit) { (content as ComposableLambdaImpl).invoke(currentComposer, 0) }
            } as (Composer, Int) -> Unit)(composer as ComposerImpl, updateChangedFlags(first or 1))
        }
        return Unit
    }
}
