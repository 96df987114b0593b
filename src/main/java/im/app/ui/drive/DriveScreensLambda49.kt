/*
 * Maps a list element to a key, a sort value or a display string, with classId choosing the
 * mapping. Each branch casts its argument to the type it expects, so any other type throws
 * ClassCastException. Some keys are raw ids, and others are strings built with a prefix or
 * separator.
 */
package im.app.ui.drive

import im.app.ui.conversations.ConversationRow
import im.core.model.Department
import im.core.model.DriveTransfer
import im.core.model.Favorite
import im.core.model.FriendRequest
import im.core.model.GroupInfo
import im.core.model.Message
import im.core.model.User
import im.core.presentation.DriveNames
import im.core.presentation.LookupRow
import im.core.presentation.OrgTree
import im.core.presentation.PhoneContacts
import im.core.presentation.TimelineItem
import im.core.protocol.DriveGrant
import im.core.protocol.DriveNode
import im.core.protocol.DriveSpace
import im.data.network.GroupEntryApi

/** Key, sort and text selectors used by lists, picked by [classId]. */
class DriveScreensLambda49(
    val classId: Int,
) : Function1<Any?, Any?> {
  public override fun invoke(value: Any?): Any? {
    when (classId) {
      0 -> return (value as DriveTransfer).taskId
      1 -> {
        // Depth of the department: number of '/' separators in its path.
        val p = (value as Department).path
        // For the path "a/b/c" the loop counts two slashes and returns 2. An empty path returns 0.
        var depth: Int = 0
        var i: Int = 0
        while (i < p.length) {
          depth = depth + (if (p[i] == '/') 1 else 0)
          i = i + 1
        }
        return depth
      }
      2 -> return (value as Department).sort
      3 -> return (value as Department).deptId
      4 -> return (value as TimelineItem).key
      5 -> return (value as ConversationRow).conv
      6 -> return (value as ConversationRow).isBot
      // Joins the two fields with a colon: cid 7 and msgSeq 12 give "7:12".
      7 -> return "" + (value as Message).cid + ':' + (value as Message).msgSeq
      // The "u:" and "g:" prefixes keep a user key and a group key distinct when both carry the
      // same number.
      8 -> return "u:" + (value as User).userId
      9 -> return "g:" + (value as GroupInfo).groupId
      10 -> return (value as DriveNode).nodeId
      11 -> return "" + (value as DriveGrant).subjectType + '-' + (value as DriveGrant).subjectId
      12 -> return (value as DriveNode).nodeId
      13 -> return DriveNames.error(value as String)
      14 -> return (value as DriveTransfer).taskId
      15 -> return DriveNames.error(value as String)
      16 -> return (value as DriveNode).nodeId
      17 -> return (value as DriveSpace).spaceId
      18 -> return (value as DriveNode).nodeId
      19 -> return (value as Favorite).favoriteId
      20 -> return (value as User).userId
      21 -> return (value as FriendRequest).requestId
      22 -> return (value as LookupRow).user.userId
      23 -> {
        // Single-line preview, cut to at most 50 code points.
        val singleLine = (value as String).replace('\n', ' ')
        val stripped: String = OrgTree.strip(singleLine)
        // Counting code points rather than chars keeps surrogate pairs whole. A string of 60 emoji
        // is 120 chars but 60 code points, so it is cut at char offset 100, right after the 50th
        // emoji.
        if (stripped.codePointCount(0, stripped.length) > 50) {
          return stripped.substring(0, stripped.offsetByCodePoints(0, 50)) as Any
        } else {
          return stripped
        }
      }
      24 -> return (value as PhoneContacts.Row).userId
      // take(100) here and take(2000) below return the whole string when it is shorter than the
      // limit.
      25 -> return OrgTree.strip(value as String).take(100)
      26 -> return (value as String).take(2000)
      27 -> return (value as GroupEntryApi.RoomMember).userId
      28 -> return (value as User).namePinyin
      else -> return (value as User).userId
    }
  }
}
