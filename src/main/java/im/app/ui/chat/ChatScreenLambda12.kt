/*
 * One class stands in for many small one-argument lambdas of the chat and picker screens. The
 * classId fixed at construction picks the body, so each instance always does the same job. The
 * jobs are list keys, content types, config blocks, a view factory, text trimming, a predicate and
 * labels. No state is shared between calls; each branch casts obj to the type it expects and fails
 * with a cast error on anything else.
 */
package im.app.ui.chat

import im.app.ui.container.ConversationInfo
import android.content.Context
import android.view.TextureView

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription

import im.app.ui.container.ContainerController
import im.app.ui.container.PickItem
import im.core.model.Department
import im.core.model.User
import im.core.presentation.FriendIndex
import im.core.presentation.MentionCandidates
import im.core.presentation.OrgPick
import im.core.presentation.OrgTree
import im.core.presentation.QuickPhrases
import im.core.presentation.TimelineItem
import im.core.protocol.CardField

import kotlinx.serialization.json.JsonBuilder

class ChatScreenLambda12(
    val classId: Int,
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        // Any classId not listed here falls into the last branch, which expects a CardField.
        when (classId) {
            0 -> {
                return Unit
            }
            1 -> {
                return (obj as MentionCandidates.Candidate).userId
            }
            2 -> {
                return Unit
            }
            3 -> {
                val searchedHit = obj as String
                // Single line, at most 50 code points.
                var stripped = OrgTree.strip(searchedHit.replace('\n', ' '))
                // Counting code points rather than chars keeps surrogate pairs whole. For example,
                // 60 emoji are 120 chars; offsetByCodePoints(0, 50) is char index 100, so 50 emoji
                // remain.
                if (stripped.codePointCount(0, stripped.length) > 50) {
                    stripped = stripped.substring(0, stripped.offsetByCodePoints(0, 50))
                }
                return stripped
            }
            4 -> {
                return (obj as TimelineItem).key
            }
            5 -> {
                // Gives a content type per timeline item, so bubbles of the same message type and
                // side share one. A text bubble that is mine gives "text:me", and one from someone
                // else gives "text".
                return when (val it = obj as TimelineItem) {
                    is TimelineItem.Separator -> "sep"
                    is TimelineItem.Gap -> "gap"
                    is TimelineItem.Notice -> "notice"
                    is TimelineItem.Bubble -> "${it.message.type}${if (it.mine) ":me" else ""}"
                }
            }
            6 -> {
                val json = obj as JsonBuilder
                // Lets decoding skip JSON keys that the target classes do not declare, instead of
                // failing.
                json.ignoreUnknownKeys = true
                return Unit
            }
            7 -> {
                return (obj as ConversationInfo).name
            }
            8 -> {
                return Unit
            }
            9 -> {
                return Unit
            }
            10 -> {
                val note = obj as String
                return QuickPhrases.error(note)
            }
            11 -> {
                val note = obj as String
                return QuickPhrases.error(note)
            }
            12 -> {
                val it = obj as Context
                // Used as a view factory: every call builds a new TextureView on the given
                // context.
                return TextureView(it)
            }
            13 -> {
                return obj as String
            }
            14 -> {
                return Unit
            }
            15 -> {
                val semantics = obj as SemanticsConfiguration
                // Sets a fixed accessibility description on the node; it does not depend on obj's
                // content.
                semantics.contentDescription = "二维码"
                return Unit
            }
            16 -> {
                // The packed value 0 holds x = 0 and y = 0, so this always returns the zero offset
                // whatever obj is.
                return Offset(0L)
            }
            17 -> {
                // The prefixes keep keys from different item kinds apart within one list. User 7
                // gives "u-7" while department 7 gives "d-7"; branch 19 also uses "f-", so its
                // keys share that space with branch 17.
                return "f-${(obj as FriendIndex.Entry).friend.userId}"
            }
            18 -> {
                return "x-${(obj as FriendIndex.Entry).friend.userId}"
            }
            19 -> {
                return "f-${(obj as User).userId}"
            }
            20 -> {
                return "u-${(obj as User).userId}"
            }
            21 -> {
                return "d-${(obj as Department).deptId}"
            }
            22 -> {
                // A predicate that accepts every item.
                return true
            }
            23 -> {
                return "d-${(obj as OrgPick.DeptEntry).dept.deptId}"
            }
            24 -> {
                return "u-${(obj as User).userId}"
            }
            25 -> {
                return "s-${(obj as User).userId}"
            }
            26 -> {
                return "sd-${(obj as OrgPick.DeptEntry).dept.deptId}"
            }
            27 -> {
                return (obj as PickItem).key
            }
            28 -> {
                return (obj as ConversationInfo).name
            }
            else -> {
                val field = obj as CardField
                // Label and value are joined by one space: label "Phone" with value "123" gives
                // "Phone 123".
                return "${field.label} ${field.value}"
            }
        }
    }
}
