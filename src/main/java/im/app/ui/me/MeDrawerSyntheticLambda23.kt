/*
 * Replays one of two composables with the composer from p1: id 0 treats subject as a string for
 * TenantNoTag, and any other id treats it as a Message for AudioBody. Both get the two flags and
 * changed ORed with 1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import androidx.compose.runtime.Composer

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

import im.app.ui.chat.AudioBody
import im.core.model.Message

class MeDrawerSyntheticLambda23(
    @JvmField val subject: Any?,
    @JvmField val flag: Boolean,
    @JvmField val secondFlag: Boolean,
    @JvmField val changed: Int,
    @JvmField val classId: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as ComposerImpl
        when (classId) {
            0 -> (::TenantNoTag as (Any?, Any?, Any?, Composer, Int) -> Unit)(subject as String?, flag, secondFlag, composer, updateChangedFlags(changed or 1))
            else -> (::AudioBody as (Any?, Any?, Any?, Composer, Int) -> Unit)(subject as Message, flag, secondFlag, composer, updateChangedFlags(changed or 1))
        }
        return Unit
    }
}
