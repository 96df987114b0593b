/*
 * Stores the arguments for one of two composables and replays them with the composer passed as p1:
 * id 0 calls BottomBlock with a text, and id 1 calls FullScreenWindow with a composable body. The
 * primary constructor is private, and each public constructor fixes the id and puts the text or
 * body into the shared content slot, so the cast in invoke matches the stored type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import androidx.compose.runtime.Composer

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags

import im.app.ui.components.FullScreenWindow

internal class MeDrawerSyntheticLambda21 private constructor(
    @JvmField val classId: Int,
    @JvmField val number: Int,
    @JvmField val content: Any?,
    @JvmField val flag: Boolean,
    @JvmField val onClick: () -> Unit,
    @JvmField val changed: Int,
    @JvmField val defaults: Int,
) : Function2<Any?, Any?, Any?> {

    constructor(
        number: Int,
        text: String?,
        flag: Boolean,
        onClick: () -> Unit,
        changed: Int,
        defaults: Int,
    ) : this(0, number, text, flag, onClick, changed, defaults)

    constructor(
        onClick: () -> Unit,
        flag: Boolean,
        number: Int,
        body: ComposableLambdaImpl,
        changed: Int,
        defaults: Int,
    ) : this(1, number, body, flag, onClick, changed, defaults)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as ComposerImpl
        when (classId) {
            // Both branches OR 1 into changed before updateChangedFlags and pass defaults as
            // stored.
            0 -> (@androidx.compose.runtime.Composable { BottomBlock(number, content as String, flag, onClick) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(changed or 1))
            else -> (@androidx.compose.runtime.Composable { FullScreenWindow(onClick, flag, number) { (content as (Composer, Int) -> Any?).invoke(androidx.compose.runtime.currentComposer, 0) } } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(changed or 1))
        }
        return Unit
    }
}
