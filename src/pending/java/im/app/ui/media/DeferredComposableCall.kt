/*
 * Replays one of four composable calls whose parameter lists share a shape: a string, three
 * objects, two booleans and two flag ints. Each secondary constructor sets classId and places its
 * own arguments into the shared text, first, second, third and flag slots in its own order. invoke
 * then dispatches on classId to a helper that casts the slots back and hands them, with the
 * composer, to the matching call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import im.app.ui.components.AskOption
import im.app.ui.components.MenuRow
import im.app.ui.login.CertField
import java.io.File

/** 重组时按 [classId] 用保存下来的参数再次调用对应的 Composable。 */
class DeferredComposableCall private constructor(
    private val classId: Int,
    private val text: String,
    private val first: Any?,
    private val second: Any?,
    private val firstFlag: Boolean,
    private val third: Any?,
    private val secondFlag: Boolean,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    
    override fun invoke(composer: Composer, force: Int) {
        // Any classId other than 0, 1 or 2 falls to CertField, and only the fourth constructor
        // produces it because the primary constructor is private.
        when (classId) {
            0 -> {
                callCameraCapture(composer)
            }
            
            1 -> {
                callAskOption(composer)
            }
            
            2 -> {
                callMenuRow(composer)
            }
            
            else -> {
                callCertField(composer)
            }
        }
    }
    
    
    /**
     * The slot order matches the first constructor directly: first and third are one-argument
     * callbacks and second is a no-argument one.
     */
    @Suppress("UNCHECKED_CAST")
    private fun callCameraCapture(composer: Composer) {
        (::CameraCapture as (Boolean, Boolean, (File) -> Unit, (File) -> Unit, () -> Unit, Composer, Int) -> Unit)(
            firstFlag,
            secondFlag,
            first as (File) -> Unit,
            third as (File) -> Unit,
            second as () -> Unit,
            composer,
            updateChangedFlags(changed or 0x1),
        )
        
    }
    
    /**
     * Unpacks the second constructor: first holds detail, second onClick and third the content
     * lambda, and the two flags are passed before onClick here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun callAskOption(composer: Composer) {
        (::AskOption as (String, String, Boolean, Boolean, () -> Unit, ComposableLambdaImpl, Composer, Int) -> Unit)(
            text,
            first as String,
            firstFlag,
            secondFlag,
            second as () -> Unit,
            third as ComposableLambdaImpl,
            composer,
            updateChangedFlags(changed or 0x1),
        )
        
    }
    
    /**
     * Third-constructor layout: first is the nullable icon, third the value and second onClick,
     * while text moves to the second argument.
     */
    @Suppress("UNCHECKED_CAST")
    private fun callMenuRow(composer: Composer) {
        (@androidx.compose.runtime.Composable { MenuRow(first as Int?,
            text,
            third as String,
            firstFlag,
            secondFlag,
            second as () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(changed or 0x1))
        
    }
    
    /**
     * Fourth-constructor layout: third is the value, second the hint and first onChange, which is
     * passed last after both flags.
     */
    @Suppress("UNCHECKED_CAST")
    private fun callCertField(composer: Composer) {
        (::CertField as (String, String, (String) -> Unit, Composer, Int) -> Unit)(
            text,
            third as String,
            first as (String) -> Unit,
            composer,
            updateChangedFlags(changed or 0x1),
        )
        
    }
    
    
    constructor(text: String, first: Function1<*, Unit>, second: () -> Unit, firstFlag: Boolean, third: Function1<*, Unit>, secondFlag: Boolean, changed: Int, defaults: Int) :
            this(0, text, first, second, firstFlag, third, secondFlag, changed, defaults)
    
    internal constructor(text: String, detail: String, firstFlag: Boolean, secondFlag: Boolean, onClick: () -> Unit, content: ComposableLambdaImpl, changed: Int, defaults: Int) :
            this(1, text, detail, onClick, firstFlag, content, secondFlag, changed, defaults)
    
    constructor(icon: Int?, text: String, value: String, firstFlag: Boolean, secondFlag: Boolean, onClick: () -> Unit, changed: Int, defaults: Int) :
            this(2, text, icon, onClick, firstFlag, value, secondFlag, changed, defaults)
    
    constructor(text: String, value: String, hint: String, firstFlag: Boolean, secondFlag: Boolean, onChange: Function1<*, Unit>, changed: Int, defaults: Int) :
            this(3, text, onChange, hint, firstFlag, value, secondFlag, changed, defaults)
}
