/*
 * Adapts three different composable calls to one two-argument function over the composer. Each
 * public constructor fixes the id and packs its arguments into the same four shared fields, so
 * what a field holds depends on which constructor built the instance. invoke casts the fields back
 * according to that id.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl

import coil3.util.LifecyclesKt

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import im.app.ui.calendar.InfoRow
import im.app.ui.chat.HistoryResults

/**
 * This constructor is private so the id always matches the field layout written by one of the
 * constructors below.
 */
internal class ComponentsKtExternalSyntheticLambda7 private constructor(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$6`: Int,
    @JvmField val `f$0`: Any?,
    @JvmField val `f$5`: Any?,
    @JvmField val `f$7`: Int,
) : (Any?, Any?) -> Any? {

    /**
     * The changed argument is not stored, because branch 1 passes fixed flags. icon, onClick,
     * content and defaults go to f$6, f$0, f$5 and f$7.
     */
    constructor(icon: Int, onClick: Function0<Unit>, content: ComposableLambdaImpl, changed: Int, defaults: Int) :
        this(1, icon, onClick, content, defaults)

    /**
     * Here f$7 holds changed rather than defaults, so branch 2 ORs it with 1 and HistoryEmpty gets
     * no defaults value.
     */
    constructor(results: HistoryResults, count: Int, query: String, changed: Int) :
        this(2, count, query, results, changed)

    constructor(title: String, actions: Function2<Any?, Any?, Any?>, changed: Int, defaults: Int) :
        this(0, changed, title, actions, defaults)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Any?, force: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val impl = composer as ComposerImpl
                val updateChangedFlags = updateChangedFlags(`f$6` or 1)
                (@androidx.compose.runtime.Composable { TabAppBar(`f$0` as String, `f$5` as @Composable RowScope.() -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, updateChangedFlags)
                return Unit
            }
            1 -> {
                val impl = composer as ComposerImpl
                // InfoRow is recomposed with fixed changed flags
                val updateChangedFlags = updateChangedFlags(385)
                val content = `f$5` as ComposableLambdaImpl
                val defaults = `f$7`
                (@androidx.compose.runtime.Composable { InfoRow(`f$6`, (`f$0` as Function0<Unit>?)?.let { Modifier.clickable(onClick = it) } ?: Modifier, content as @Composable () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(impl, updateChangedFlags)
                return Unit
            }
            else -> {
                val impl = composer as ComposerImpl
                val updateChangedFlags = updateChangedFlags(`f$7` or 1)
                LifecyclesKt.HistoryEmpty(`f$5` as HistoryResults, `f$6`, `f$0` as String, impl, updateChangedFlags)
                return Unit
            }
        }
    }
}
