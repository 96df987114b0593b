/*
 * Bundles many one-argument functions into one Function1, with classId choosing the branch that
 * invoke runs. Branches return updated copies of Message and DriveTransfer records, test Long
 * values and ApiException codes, pick fields from calendar events and meeting pairs, configure
 * JsonBuilder instances, format hex and tab-separated text, compute retry delays, measure
 * FavoriteInput size, or clear a SQLite table. Branch 9 builds a branch-8 instance to clean its
 * fields.
 */
package im.core.sync

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import im.core.model.ApiException
import im.core.model.CalendarEvent
import im.core.model.DriveTransfer
import im.core.model.FavoriteInput
import im.core.model.Message
import im.core.presentation.ViewerImage
import im.core.protocol.ServerMeeting

import kotlin.math.min

import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonNamingStrategy

public class SendQueueLambda0(
  public val classId: Int,
) : Function1<Any?, Any?> {
  /**
   * Arguments are cast unchecked, so passing the wrong type for a classId throws
   * ClassCastException; any classId above 28 reaches the SQLite branch.
   */
  public override fun invoke(p1: Any?): Any? {
    when (classId) {
      0 -> {
        var message: Message = p1 as Message
        // Records with uploadState 0 pass through unchanged; any other value becomes 2.
        return if (message.uploadState != 0) message.copy(uploadState = 2) else message
      }
      1 -> {
        var value: Long = p1 as Long
        return value > 0L
      }
      2 -> {
        p1 as Long
        return ""
      }
      3 -> {
        var builder: JsonBuilder = p1 as JsonBuilder
        builder.ignoreUnknownKeys = true
        return Unit
      }
      4 -> {
        var error: ApiException = p1 as ApiException
        return error.code == 21002
      }
      5 -> {
        p1 as ApiException
        // Matches no error at all; only the cast can fail.
        return false
      }
      6 -> {
        var error: ApiException = p1 as ApiException
        return error.code == 21000 ||
          error.code == 21001
      }
      7 -> {
        var byte: Byte = p1 as Byte
        // Java's formatter prints a Byte as unsigned, so -1 gives ff and 10 gives 0a.
        return "%02x".format(byte)
      }
      8 -> {
        var field: String = p1 as String
        // Flattening tabs and newlines keeps the record built by branch 9 on one tab-separated
        // line.
        return field.replace(
          '\t',
          ' ',
        ).replace(
          '\n',
          ' ',
        )
      }
      9 -> {
        var image: ViewerImage = p1 as ViewerImage
        return listOf(
          image.url,
          image.localPath,
          image.name,
        ).joinToString(
          separator = "\t",
          transform = SendQueueLambda0(8) as (String?) -> CharSequence,
        )
      }
      10 -> {
        var event: CalendarEvent = p1 as CalendarEvent
        return event.startAt
      }
      11 -> {
        var event: CalendarEvent = p1 as CalendarEvent
        return event.endAt
      }
      12 -> {
        var event: CalendarEvent = p1 as CalendarEvent
        return event.eventId
      }
      13 -> {
        var pair: Pair<ServerMeeting, Boolean> = p1 as Pair<ServerMeeting, Boolean>
        return pair.first.startedAt
      }
      14 -> {
        var pair: Pair<ServerMeeting, Boolean> = p1 as Pair<ServerMeeting, Boolean>
        return pair.first.meetingId
      }
      15 -> {
        var builder: JsonBuilder = p1 as JsonBuilder
        // Sets snake-case names, skips unknown keys, omits nulls when encoding, writes defaults,
        // and coerces invalid input to defaults when decoding.
        builder.namingStrategy = JsonNamingStrategy.SnakeCase
        builder.ignoreUnknownKeys = true
        builder.explicitNulls = false
        builder.encodeDefaults = true
        builder.coerceInputValues = true
        return Unit
      }
      16 -> {
        var input: FavoriteInput = p1 as FavoriteInput
        // Size in bytes of the carry's UTF-8 JSON, 0 when there is none
        return input.carry?.let { Carries.toJson(it, false) }?.toString()?.encodeToByteArray()?.size
          ?: 0
      }
      17 -> {
        var message: Message = p1 as Message
        return message.copy(uploadState = 1)
      }
      18 -> {
        var message: Message = p1 as Message
        return message.copy()
      }
      19 -> {
        p1 as Long
        SendQueue.INSTANT_KINDS
        return Unit
      }
      20 -> {
        // Attempt 1 gives 1000 ms and attempt 3 gives 4000; the shift is clamped to 4, so attempt
        // 5 onward computes 16000, which is cut to 15000, and attempt 0 or below gives 1000.
        var attempt: Int = p1 as Int
        // Retry delay doubling per attempt, capped at 15 seconds
        return min(1000L shl (attempt - 1).coerceIn(0, 4), 15L * 1000L)
      }
      21 -> {
        var transfer: DriveTransfer = p1 as DriveTransfer
        // Finished transfers come back unchanged, here and in branch 23.
        return if (!transfer.finished) transfer.copy(
          state = 3,
        ) else transfer
      }
      22 -> {
        var transfer: DriveTransfer = p1 as DriveTransfer
        // Offset is set to the full size and the failure code is cleared, whatever the prior
        // state.
        return transfer.copy(
          state = 5,
          doneBytes = transfer.size,
          errorCode = 0,
        )
      }
      23 -> {
        var transfer: DriveTransfer = p1 as DriveTransfer
        return if (!transfer.finished) transfer.copy(
          state = 1,
          errorCode = 0,
        ) else transfer
      }
      24 -> {
        var transfer: DriveTransfer = p1 as DriveTransfer
        return transfer.copy(
          state = 2,
        )
      }
      25 -> {
        var transfer: DriveTransfer = p1 as DriveTransfer
        return transfer.copy(
          state = 4,
          errorCode = -2,
        )
      }
      26 -> {
        var builder: JsonBuilder = p1 as JsonBuilder
        builder.ignoreUnknownKeys = true
        return Unit
      }
      27 -> {
        var byte: Byte = p1 as Byte
        return "%02x".format(
          byte,
        )
      }
      28 -> {
        var byte: Byte = p1 as Byte
        return "%02x".format(
          byte,
        )
      }
      else -> {
        var connection: SQLiteConnection = p1 as SQLiteConnection
        // Deletes every announcement row; finally closes the statement even if step throws.
        val _stmt: SQLiteStatement = connection.prepare("DELETE FROM announcement")
        try {
          _stmt.step()
          return Unit
        } finally {
          _stmt.close()
        }
      }
    }
  }
}
