/*
 * A single function object reads its captured list differently per branch: it draws the list as
 * stamp text on a canvas, adds lazy list or grid items, produces stable item keys, or writes JSON
 * into a builder. The branch is fixed at construction, and the caller must supply a matching list
 * and argument, since every branch casts both without checks. Key branches return early; the rest
 * act on the receiver and return Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.text.selection.`SelectionManager$2`
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas

import im.app.AccountSessionLambda7
import im.app.ui.assistant.`ComposableSingletons$AssistantAppsScreenKt`
import im.app.ui.chat.StickerPageItems2
import im.app.ui.chat.StickerPageItems4
import im.app.ui.container.ConversationInfo
import im.app.ui.drive.DriveScreensLambda49
import im.core.presentation.AlbumImage
import im.core.presentation.ViewerImage
import im.core.protocol.DriveGrant
import im.core.sync.SendOutcome

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject

import kotlinx.serialization.json.put

import kotlin.jvm.functions.Function1

// `$number` selects one of several unrelated lambda bodies sharing this class.
public class PhotoStampLambda2(
    private val `$chars`: List<*>,
    private val `$number`: Int
) : Function1<Any?, Any?> {
  public override fun invoke(p1: Any?): Any? {
    when (`$number`) {
      0 -> {
        val s = p1 as DrawScope
        // Canvas dimensions come from the draw size truncated to whole pixels, so a 100.7 by 50.2
        // area is passed as 100 by 50.
        PhotoStamp.draw(s.drawContext.canvas.nativeCanvas, s.size.width.toInt(), s.size.height.toInt(), `$chars` as List<String>)
      }
      1 -> {
        val l = p1 as LazyListIntervalContent
        val itemKey = AccountSessionLambda7(7)
        val items = `$chars`
        // Items are registered by count, and the key, content type and content are each looked up
        // by index in the same list.
        val rows = TextPagesItems4(items, items, 1) as (LazyItemScope, Int, Composer, Int) -> Unit
        l.items(
          items.size,
          StickerPageItems2(itemKey, items, 1),
          StickerPageItems4(items, 5),
        ) { i -> rows(this, i, currentComposer, 0) }
        // Added after the items, so the fixed bottom entry always comes last.
        l.item("bottom") { (`ComposableSingletons$AssistantAppsScreenKt`.`lambda$428908516` as (LazyItemScope, Composer, Int) -> Unit)(this, currentComposer, 0) }
      }
      2 -> {
        val i = p1 as Int
        // Prefers the image's local id as the key; a non-positive id falls back to the index, so
        // localId 0 at index 3 yields key 3.
        return (`$chars`[i] as ViewerImage).localId.takeIf { it > 0 } ?: i.toLong()
      }
      3 -> {
        val b2 = p1 as JsonObjectBuilder
        // Each (cid, outcome) pair becomes one object; for example, (5, Accepted) gives cid 5, ok
        // true and msg_seq 0.
        b2.put("results", JsonArray((`$chars` as List<Pair<*, *>>).map { list1 ->
          val s7 = (list1.first as Number).toLong()
          val s8 = list1.second as SendOutcome
          buildJsonObject {
            put("cid", s7)
            when (s8) {
              is SendOutcome.Sent -> {
                put("ok", true)
                put("msg_seq", s8.msgSeq)
              }
              else -> {
                if (s8 == SendOutcome.Accepted) {
                  put("ok", true)
                  put("msg_seq", 0)
                } else {
                  if (s8 !is SendOutcome.Failed) {
                    // Any outcome other than Sent, Accepted or Failed aborts building the whole
                    // array with this exception.
                    throw NoWhenBranchMatchedException()
                  }
                  put("ok", false)
                  put("code", s8.code)
                }
              }
            }
          }
        }))
      }
      4 -> {
        val b3 = p1 as JsonObjectBuilder
        val s13 = JsonArray((`$chars` as Iterable<ConversationInfo>).map { it.toJson() })
        b3.put("conversations", s13)
      }
      5 -> {
        val g = p1 as LazyGridIntervalContent
        val itemKey = DriveScreensLambda49(27)
        val items = `$chars`
        val cells = `SelectionManager$2`(items, 4) as (LazyGridItemScope, Int, Composer, Int) -> Unit
        g.items(
          items.size,
          AlbumListItems2(itemKey, items, 22),
          null,
          AlbumListItems3(items, 18),
        ) { i -> cells(this, i, currentComposer, 0) }
      }
      6 -> {
        val i1 = p1 as Int
        // Grid keys are the album image ids, so the ids must be unique within the list.
        return (`$chars`[i1] as AlbumImage).id
      }
      7 -> {
        // Appends one object per grant, in list order, each carrying the grant's subject type,
        // subject id and role.
        val b5 = p1 as JsonArrayBuilder
        (`$chars` as List<DriveGrant>).forEach { grant1 ->
          b5.add(buildJsonObject {
            put("subject_type", grant1.subjectType)
            put("subject_id", grant1.subjectId)
            put("role", grant1.role)
          })
        }
      }
      else -> {
        val b6 = p1 as JsonArrayBuilder
        (`$chars` as List<DriveGrant>).forEach { grant2 ->
          b6.add(buildJsonObject {
            put("subject_type", grant2.subjectType)
            put("subject_id", grant2.subjectId)
            put("role", grant2.role)
          })
        }
      }
    }
    return Unit
  }
}
