/*
 * Re-runs one of two composables with arguments captured at construction: the drawer for ids 0 and
 * 1, and a drive node row for any other id. The first constructor takes its id from the caller.
 * The second always sets 2 and keeps the row's extra callback in trailing. On invoke, the untyped
 * fields are cast back to the types each composable expects, so the fields one constructor fills
 * must only be read by the branch that matches it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.drive.DriveNodeRow
import im.app.ui.home.MeEntries
import im.app.ui.pageblock.PageBlockNav
import im.core.protocol.DriveNode

// Recomposition callback shared by several composables; classId picks which one is re-invoked.
class MeDrawerLambda1 : Function2<Any?, Any?, Unit> {
    val classId: Int
    val primary: Any?
    val secondary: Any?
    val flag: Boolean
    val firstAction: Function0<Unit>
    val extra: Any?
    val secondAction: Function0<Unit>
    val trailing: Any?
    val flags: Int

    constructor(
        application: ImApplication,
        session: AccountSession,
        flag: Boolean,
        firstAction: Function0<Unit>,
        entries: MeEntries,
        secondAction: Function0<Unit>,
        nav: PageBlockNav,
        changed: Int,
        classId: Int,
    ) {
        this.classId = classId
        primary = application
        secondary = session
        this.flag = flag
        this.firstAction = firstAction
        extra = entries
        this.secondAction = secondAction
        trailing = nav
        // For the drawer, flags holds the changed value supplied by the caller.
        flags = changed
    }

    constructor(
        node: DriveNode,
        selectedId: String?,
        selectable: Boolean?,
        flag: Boolean,
        firstAction: Function0<Unit>,
        secondAction: Function0<Unit>,
        thirdAction: Function0<Unit>,
        changed: Int,
        defaults: Int,
    ) {
        classId = 2
        primary = node
        secondary = selectedId
        extra = selectable
        this.flag = flag
        this.firstAction = firstAction
        this.secondAction = secondAction
        trailing = thirdAction
        // Here flags holds defaults, which the row branch passes on untouched as its last
        // argument.
        flags = defaults
    }

    /**
     * p1 must be the composer and p2 an Int. p2 is cast only as a type check and its value is
     * dropped, so a wrong type throws before any composable runs.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (classId) {
        0 -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            // Sets the lowest bit of the stored flags before passing them on. For example, 0b100
            // becomes 0b101, and 0b101 stays as it is.
            (::MeDrawer as (Any?, Any?, Any?, Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                primary as ImApplication,
                secondary as AccountSession,
                flag,
                firstAction,
                extra as MeEntries,
                secondAction,
                trailing as PageBlockNav,
                composer,
                updateChangedFlags(flags or 0b1)
            )
        }
        1 -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            (::MeDrawer as (Any?, Any?, Any?, Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                primary as ImApplication,
                secondary as AccountSession,
                flag,
                firstAction,
                extra as MeEntries,
                secondAction,
                trailing as PageBlockNav,
                composer,
                updateChangedFlags(flags or 0b1)
            )
        }
        else -> {
            val composer = p1 as ComposerImpl
            p2 as Int
            // Unlike the drawer call, the row gets a fixed 0b1 as its changed flags; every
            // argument is passed, so the stored defaults are not needed.
            (@androidx.compose.runtime.Composable { DriveNodeRow(primary as DriveNode,
                secondary as String,
                extra as Boolean?,
                flag,
                firstAction,
                secondAction,
                trailing as Function0<Unit>) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(0b1))
        }
        }
    }
}
