/*
 * Serves as one of two unrelated one-argument callbacks, chosen by `$r8$classId`. Mode 0 ignores
 * its argument and works only on the captured `f$0`; every other mode formats one element of a
 * captured `SerialDescriptor`.
 */
package im.app.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList
import im.app.call.CallScreenDisposable
import kotlinx.serialization.descriptors.SerialDescriptor

class ComponentsLambda0(obj: Any?, i: Int) : Function1<Any?, Any?> {
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: Any? = obj

    override fun invoke(obj: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                // Registers the captured host and hands back its dispose handle.
                val snapshotStateList = Toasts.hosts as SnapshotStateList<Any?>
                snapshotStateList.add(`f$0`)
                return CallScreenDisposable(`f$0`, 14)
            }
            else -> {
                // The argument must be an Int element index and `f$0` a SerialDescriptor, or a
                // cast throws. For element 2 named "age" with serialName "kotlin.Int", the result
                // is "age: kotlin.Int".
                val intValue = obj as Int
                val serialDescriptor = `f$0` as SerialDescriptor
                return serialDescriptor.getElementName(intValue) + ": " + serialDescriptor.getElementDescriptor(intValue).serialName
            }
        }
    }
}
