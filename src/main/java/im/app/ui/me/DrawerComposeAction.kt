/*
 * Packs up to three captured values and a kind code into one object that Compose can call with a
 * Composer and a changed-flags Int. Each call casts the stored values to the types one composable
 * expects and then calls that composable, so the kind fixes both which composable runs and how
 * first, second and third are read. The constructor used decides which field gets which argument.
 * A kind paired with values of the wrong types fails with a ClassCastException during composition,
 * not when the object is built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.me

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.media.OpenWithCandidate
import im.app.meeting.MeetingBoard.ActiveItem
import im.app.ui.media.AlbumPage
import im.app.ui.media.MediaPickRequest
import im.app.ui.media.OpenWithRequest
import im.app.ui.media.OpenWithSheet
import im.app.ui.media.AppCell
import im.app.ui.workbench.AppGrid
import im.core.model.WorkStatus
import im.core.presentation.AlbumImage
import im.core.presentation.WorkStatuses.ClearOption
import im.core.presentation.Workbench.Grid
import im.app.ui.media.ZoomableImage

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

import com.jk.im.R
import im.app.ui.components.TextLink
import im.app.ui.meeting.MeetingRow


/**
 * Kind selects the branch in invoke; any value outside 0 to 9 falls through to AppGrid rather than
 * failing.
 */
class DrawerComposeAction : Function2<Any?, Any?, Any?> {
    val kind: Int
    val first: Any?
    val second: Any?
    val third: Function0<*>?

    constructor(o: Any?, o1: Any?, function: Function0<*>?, i: Int, i1: Int) {
        // Here the second argument lands in second and the function in third, the layout used by
        // branches whose second value is a plain object such as a String or Modifier.
        this.kind = i1
        this.first = o
        this.second = o1
        this.third = function
    }

    /**
     * This variant stores the extra function in second, for branches that read second as a
     * callback, such as ClearOptionSheet, AlbumPage or OpenWithSheet.
     */
    constructor(o: Any?, function: Function0<*>?, function1: Function<*>?, i: Int, i1: Int) {
        this.kind = i1
        this.first = o
        this.third = function
        this.second = function1
    }

    /**
     * Always builds a kind 9 instance: the Modifier goes to first and the label to second, which
     * the TextLink branch reads back in swapped order.
     */
    constructor(s: String, modifier: Modifier, function: Function0<*>?, i: Int) {
        this.kind = 9
        this.first = modifier
        this.second = s
        this.third = function
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as Composer
        p2 as Int
        // Each branch forwards the Composer and a flag value from updateChangedFlags, and third is
        // always passed as the nullable Function0 callback.
        return when (this.kind) {
            0 -> {
                (::IdentityDrawerRow as (Any?, Any?, Any?, Composer, Int) -> Unit)(
                    this.first as IdentityRow,
                    this.second as String,
                    this.third as Function0<Unit>?,
                    composer,
                    updateChangedFlags(1)
                )
            }
            1 -> {
                (::DownloadsScreen as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                    this.first as AccountSession,
                    this.second as MediaFiles,
                    this.third as Function0<Unit>?,
                    { _: Any? -> },
                    composer,
                    updateChangedFlags(1),
                )
            }
            2 -> {
                (::StatusChip as (Any?, Any?, Any?, Composer, Int) -> Unit)(
                    this.first as WorkStatus,
                    this.second as Modifier,
                    this.third as Function0<Unit>?,
                    composer,
                    updateChangedFlags(48 or 1)
                )
            }
            3 -> {
                // ClearOptionSheet takes the dismiss callback before the selection callback, so
                // third is passed ahead of second here; OpenWithSheet below does the same.
                (::ClearOptionSheet as (Any?, Any?, Any?, Composer, Int) -> Unit)(
                    this.first as ClearOption,
                    this.third as Function0<Unit>?,
                    this.second as Function1<ClearOption, Unit>?,
                    composer,
                    updateChangedFlags(48 or 1)
                )
            }
            4 -> {
                (::AlbumPage as (Any?, Any?, Any?, Composer, Int) -> Unit)(
                    this.first as MediaPickRequest,
                    this.second as Function1<AlbumImage, Unit>?,
                    this.third as Function0<Unit>?,
                    composer,
                    updateChangedFlags(48 or 1)
                )
            }
            5 -> {
                (::OpenWithSheet as (Any?, Any?, Any?, Composer, Int) -> Unit)(
                    this.first as OpenWithRequest,
                    this.third as Function0<Unit>?,
                    this.second as Function2<OpenWithCandidate, Boolean, Unit>?,
                    composer,
                    updateChangedFlags(1)
                )
            }
            6 -> {
                (::AppCell as (Any?, Any?, Any?, Composer, Int) -> Unit)(
                    this.first as OpenWithCandidate,
                    this.second as Modifier,
                    this.third as Function0<Unit>?,
                    composer,
                    updateChangedFlags(1),
                )
            }
            7 -> {
                (::ZoomableImage as (Any?, Any?, Any?, Composer, Int) -> Unit)(
                    this.first as AlbumImage,
                    this.second as Function1<Boolean, Unit>?,
                    this.third as Function0<Unit>?,
                    composer,
                    updateChangedFlags(385)
                )
            }
            8 -> {
                // The active meeting's row, as the meetings page draws it: title over the name.
                (::MeetingRow as (Any?, Any?, Any?, Any?, Composer, Int) -> Unit)(
                    (this.first as ActiveItem).meeting.title,
                    this.second as String,
                    R.drawable.ic_videocam_fill,
                    this.third as Function0<Unit>?,
                    composer,
                    updateChangedFlags(1)
                )
            }
            9 -> {
                // Reads second as the label and first as the Modifier, matching the String-first
                // constructor that swapped them on the way in.
                (@androidx.compose.runtime.Composable { TextLink(this.second as String,
                    this.first as Modifier,
                    this.third as () -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(6 or 1))
            }
            else -> {
                (::AppGrid as (Any?, Any?, Any?, Composer, Int) -> Unit)(
                    this.first as Grid,
                    this.second as Function1<String, Unit>?,
                    this.third as Function0<Unit>?,
                    composer,
                    updateChangedFlags(1)
                )
            }
        }
    }
}
