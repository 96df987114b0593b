/*
 * Fills a lazy container for one of two screens that share one set of fields. Id 0 fills the media
 * album grid, and id 1 fills the drive access-control list. Each secondary constructor fixes `$id`
 * and places its own arguments into the shared fields, and invoke casts those fields back by id.
 * In both branches, items are added in the order they appear on screen.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.navigation.compose.`NavHostKt$NavHost$32`

import im.app.call.ControlsLambda2
import im.app.ui.components.NetImageLambda2
import im.app.ui.container.PickListItems2
import im.app.ui.drive.DriveAclLambda4
import im.app.ui.drive.DriveMoreScreensComposables
import im.app.ui.drive.DriveScreensLambda49
import im.app.ui.me.ChatFilesItems4
import im.app.ui.me.EditableFieldLambda0
import im.app.ui.theme.ImColors
import im.core.presentation.AlbumImage
import im.core.presentation.PickSelection
import im.core.protocol.DriveAcl

/** Fills the album grid (id 0) or the drive access list (id 1). */
internal class MediaPickerLambda24 private constructor(
    private val `$id`: Int,
    private val subject: Any?,
    private val source: Any?,
    private val state: MutableState<Any?>,
    private val flag: Boolean,
    private val extra: Any?,
    private val extra2: Any?,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
) : (Any?) -> Unit {
    /**
     * For the album, subject holds the request, source the image list, extra the map and extra2
     * the function.
     */
    constructor(request: MediaPickRequest, list: List<*>, state: MutableState<Any?>, flag: Boolean, map: Map<*, *>, function: Function1<*, *>, state1: MutableState<Any?>, state2: MutableState<Any?>, state3: MutableState<Any?>) : this(0, request, list, state, flag, map, function, state1, state2, state3)

    /**
     * For the access list, subject holds the acl, source the colors, extra the row-menu state
     * (state4) and extra2 the footer state (state5).
     */
    constructor(flag: Boolean, acl: DriveAcl, colors: ImColors, state: MutableState<Any?>, state1: MutableState<Any?>, state2: MutableState<Any?>, state3: MutableState<Any?>, state4: MutableState<Any?>, state5: MutableState<Any?>) : this(1, acl, colors, state, flag, state4, state5, state1, state2, state3)

    override fun invoke(p1: Any?) {
        when (`$id`) {
            // Grid branch: p1 must be grid content.
            0 -> { val content = p1 as LazyGridIntervalContent
                val request = subject as MediaPickRequest
                // The camera tile is added first, with the fixed key "camera", only when the
                // request allows the camera.
                if (request.camera) {
                    content.item(key = "camera") { CameraCell(onClick = { state.value = true }) }
                }
                val keyOf = { img: Any? -> (img as AlbumImage).id }
                val list = source as List<*>
                val size = list.size
                // The list builds the keys and also sets the item count, so keys, content types
                // and cells all stay aligned by index.
                val keys = AlbumListItems2(keyOf, list, 2)
                val contentTypes = AlbumListItems3(list, 27)
                val cells = AlbumImageCellContent(list as List<AlbumImage>, flag, list as List<AlbumImage>, extra as Map<*, *>, extra2 as (Any?) -> Unit, request, state1 as MutableState<PickSelection>, state2 as MutableState<PreviewAt?>, state3)
                // Adds every image as one block of size list.size.
                content.items(size, keys, null, contentTypes, cells)
            }
            else -> { val content = p1 as LazyListIntervalContent
                val colors = source as ImColors
                // When flag is false the list starts with an image header, and the same flag also
                // hides the inherited section below.
                if (!flag) {
                    content.item(key = null, content = ComposableLambdaImpl(275823509, NetImageLambda2(3, colors), true))
                }
                // The state holds a nullable pair, and a value of any other type makes the cast
                // throw.
                val found = state.value as Pair<*, *>?
                val acl = subject as DriveAcl
                if (!flag) {
                    val inherited = acl.inherited
                    // The inherited section shows when there are inherited entries or a pending pair
                    if (inherited.isNotEmpty() || found != null) {
                        content.item(key = null, content = DriveMoreScreensComposables.inheritedHeader)
                        // The pending pair row sits between the inherited header and the inherited
                        // entries.
                        if (found != null) {
                            content.item(key = null, content = ComposableLambdaImpl(319141223, ControlsLambda2(found, 6), true))
                        }
                        val size = inherited.size
                        val contentTypes = AlbumListItems3(inherited, 2)
                        val rows = `NavHostKt$NavHost$32`(inherited, state1, state2, 7)
                        // Inherited rows get null keys, so they are told apart only by their
                        // position.
                        content.items(size, null, contentTypes, ComposableLambdaImpl(-632812321, rows, true))
                    }
                }
                // This separator is always added, so the own entries appear even when flag is
                // true. For example, with flag false, two inherited entries and no pair, the order
                // is header image, inherited header, two rows, separator, then own rows.
                content.item(key = null, content = ComposableLambdaImpl(1921617786, DriveAclLambda4(flag, 0), true))
                val keyOf = DriveScreensLambda49(11)
                val own = acl.own
                val size = own.size
                // Own rows get keys, unlike inherited rows.
                val keys = PickListItems2(keyOf, own, 6)
                val contentTypes = AlbumListItems3(own, 3)
                val menu = extra as MutableState<Any?>
                val rows = ChatFilesItems4(own, state1, state2, state3, menu)
                content.items(size, keys, contentTypes, ComposableLambdaImpl(-632812321, rows, true))
                // The footer is added after the own rows only while state3 is true; state3 is also
                // passed into the rows.
                if (state3.value as Boolean) {
                    val footer = PdfListLambda3(16, extra2 as MutableState<Any?>, colors)
                    content.item(key = null, content = ComposableLambdaImpl(-1032844787, footer, true))
                }
            }
        }
    }
}
