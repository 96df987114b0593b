/*
 * A single Function1 whose behavior is picked by classId, and every branch uses the stored text as
 * its one captured value. The branches fall into groups. Some transform lists: one drops download
 * records by id and another appends a quick phrase. Some are predicates matching a key or slot.
 * Some are semantics setters that write an accessibility description, sometimes with a role, and
 * return Unit. Some update CertFields by cleaning and trimming the text into one field, and the
 * rest are SQLite reads over a given connection. Each branch casts p1 to its own type without
 * checking, so callers must pair each classId with the matching argument type or get a
 * ClassCastException. Any classId outside 0–17 goes to the string-merging branch.
 */
package im.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.sqlite.SQLiteConnection
import androidx.room.util.getColumnIndexOrThrow
import im.app.ui.assistant.AttachmentDraft
import im.core.presentation.CertFields
import im.core.presentation.CertRules
import im.core.presentation.DownloadRecord
import im.core.presentation.OrgTree
import im.core.presentation.PageBlock
import im.core.presentation.QuickPhrases
import im.data.room.DriveTransferEntity
import im.data.room.MessageEntity

/**
 * classId is read on every call, and both properties are vals, so a given instance always runs the
 * same branch with the same text.
 */
class DownloadLogLambda(private val text: String, private val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        val s = text
        when (classId) {
            // Returns a new list without every record whose id equals the text. If nothing
            // matches, an equal copy comes back. Its type matches the change function that
            // DownloadLog.update takes.
            0 -> return (p1 as List<DownloadRecord>).filter { it.id != s }
            1 -> {
                val configuration = p1 as SemanticsConfiguration
                var result: Unit
                result = Unit
                // Sets the text as the description and marks the node as an image. The branch
                // returns Unit.
                configuration.contentDescription = s
                configuration.role = Role.Image
                return result
            }

            // True when the draft's key equals the text exactly.
            2 -> return (p1 as AttachmentDraft).key == s
            3 -> {
                val configuration = p1 as SemanticsConfiguration
                var result: Unit
                result = Unit
                configuration.contentDescription = s
                return result
            }

            4 -> {
                val configuration = p1 as SemanticsConfiguration
                var result: Unit
                result = Unit
                // The text sits between a fixed prefix and an unread-count suffix, so the caller
                // must pass the count already formatted as a string.
                configuration.contentDescription = "返回，" + s + " 条未读"
                configuration.role = Role.Button
                return result
            }

            5 -> return (p1 as List<String>).let { list ->
                val next: List<String> =
                    if (list.size < 20 && QuickPhrases.error(s) == null) list + s.trim() else list
                next
            }

            6 -> {
                val configuration = p1 as SemanticsConfiguration
                var result: Unit
                result = Unit
                // Sets the description only, with no role.
                configuration.contentDescription = s
                return result
            }

            7 -> {
                val configuration = p1 as SemanticsConfiguration
                var result: Unit
                result = Unit
                configuration.contentDescription = s
                // Sets the description and the Button role.
                configuration.role = Role.Button
                return result
            }

            8 -> {
                val fields = p1 as CertFields
                // Each CertFields branch passes all five components to copy by position and
                // replaces exactly one of them, so the argument order decides which field changes.
                // Here the fourth gets the text after OrgTree.strip, cut to 50 characters. take
                // returns shorter text unchanged.
                return fields.copy(
                    fields.component1(),
                    fields.component2(),
                    fields.component3(),
                    OrgTree.strip(s).take(50),
                    fields.component5(),
                )
            }

            9 -> {
                val fields = p1 as CertFields
                // The second component gets CertRules.cleanCode of the text, limited to 18
                // characters.
                return fields.copy(
                    fields.component1(),
                    CertRules.cleanCode(s).take(18),
                    fields.component3(),
                    fields.component4(),
                    fields.component5(),
                )
            }

            10 -> {
                val fields = p1 as CertFields
                // The fifth component gets the same cleaning and 18-character limit as the second.
                return fields.copy(
                    fields.component1(),
                    fields.component2(),
                    fields.component3(),
                    fields.component4(),
                    CertRules.cleanCode(s).take(18),
                )
            }

            11 -> {
                val fields = p1 as CertFields
                // The third component gets the stripped text with the same 50-character limit as
                // the fourth.
                return fields.copy(
                    fields.component1(),
                    fields.component2(),
                    OrgTree.strip(s).take(50),
                    fields.component4(),
                    fields.component5(),
                )
            }

            12 -> {
                val fields = p1 as CertFields
                // The first component gets the stripped text with a longer 100-character limit.
                return fields.copy(
                    OrgTree.strip(s).take(100),
                    fields.component2(),
                    fields.component3(),
                    fields.component4(),
                    fields.component5(),
                )
            }

            13 -> {
                val configuration = p1 as SemanticsConfiguration
                var result: Unit
                result = Unit
                // A fixed label goes before the text in the description.
                configuration.contentDescription = "企业编号 " + s
                return result
            }

            // True when the block's slot equals the text.
            14 -> return (p1 as PageBlock).slot == s
            // Looks up drive_transfer rows by task_id, with the text bound as the key. use closes
            // the statement even when a read throws.
            15 -> return (p1 as SQLiteConnection).prepare("SELECT * FROM drive_transfer WHERE task_id = ?")
                .use { statement ->
                    statement.bindText(1, s)
                    // Column indexes are resolved by name before stepping, so a missing column
                    // throws even when no row matches.
                    val _columnIndexOfTaskId = getColumnIndexOrThrow(statement, "task_id")
                    val _columnIndexOfDirection = getColumnIndexOrThrow(statement, "direction")
                    val _columnIndexOfState = getColumnIndexOrThrow(statement, "state")
                    val _columnIndexOfLocalPath = getColumnIndexOrThrow(statement, "local_path")
                    val _columnIndexOfName = getColumnIndexOrThrow(statement, "name")
                    val _columnIndexOfSize = getColumnIndexOrThrow(statement, "size")
                    val _columnIndexOfParentId = getColumnIndexOrThrow(statement, "parent_id")
                    val _columnIndexOfOnConflict = getColumnIndexOrThrow(statement, "on_conflict")
                    val _columnIndexOfHoldId = getColumnIndexOrThrow(statement, "hold_id")
                    val _columnIndexOfSha256 = getColumnIndexOrThrow(statement, "sha256")
                    val _columnIndexOfObjectKey = getColumnIndexOrThrow(statement, "object_key")
                    val _columnIndexOfUploadId = getColumnIndexOrThrow(statement, "upload_id")
                    val _columnIndexOfParts = getColumnIndexOrThrow(statement, "parts")
                    val _columnIndexOfNodeId = getColumnIndexOrThrow(statement, "node_id")
                    val _columnIndexOfVersionId = getColumnIndexOrThrow(statement, "version_id")
                    val _columnIndexOfDoneBytes = getColumnIndexOrThrow(statement, "done_bytes")
                    val _columnIndexOfErrorCode = getColumnIndexOrThrow(statement, "error_code")
                    val _columnIndexOfCreatedAt = getColumnIndexOrThrow(statement, "created_at")
                    val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(statement, "updated_at")
                    // Only the first row is read. When nothing matches, the branch returns null.
                    if (statement.step()) {
                        DriveTransferEntity(
                            taskId = statement.getText(_columnIndexOfTaskId),
                            direction = statement.getLong(_columnIndexOfDirection).toInt(),
                            state = statement.getLong(_columnIndexOfState).toInt(),
                            localPath = statement.getText(_columnIndexOfLocalPath),
                            name = statement.getText(_columnIndexOfName),
                            size = statement.getLong(_columnIndexOfSize),
                            parentId = statement.getLong(_columnIndexOfParentId),
                            onConflict = statement.getText(_columnIndexOfOnConflict),
                            holdId = statement.getLong(_columnIndexOfHoldId),
                            sha256 = statement.getText(_columnIndexOfSha256),
                            objectKey = statement.getText(_columnIndexOfObjectKey),
                            uploadId = statement.getText(_columnIndexOfUploadId),
                            parts = statement.getText(_columnIndexOfParts),
                            nodeId = statement.getLong(_columnIndexOfNodeId),
                            versionId = statement.getLong(_columnIndexOfVersionId),
                            doneBytes = statement.getLong(_columnIndexOfDoneBytes),
                            errorCode = statement.getLong(_columnIndexOfErrorCode).toInt(),
                            createdAt = statement.getLong(_columnIndexOfCreatedAt),
                            updatedAt = statement.getLong(_columnIndexOfUpdatedAt),
                        )
                    } else {
                        null
                    }
                }

            // Returns the kv value stored under the key given as text. It returns null when the
            // key is absent or its value is SQL NULL.
            16 -> return (p1 as SQLiteConnection).prepare("SELECT value FROM kv WHERE `key` = ?").use { statement ->
                statement.bindText(1, s)
                if (statement.step() && !statement.isNull(0)) statement.getText(0) else null
            }

            // msg_type is bound to "file", and the text is used as a raw LIKE pattern with
            // backslash as the escape character. The caller therefore supplies the wildcards and
            // escapes any literal %, _ or backslash. For example, "%a\_b%" matches content that
            // contains "a_b".
            17 -> return (p1 as SQLiteConnection).prepare("SELECT * FROM message WHERE msg_type = ? AND content LIKE ? ESCAPE '\\'")
                .use { statement ->
                    statement.bindText(1, "file")
                    statement.bindText(2, s)
                    val _columnIndexOfLocalId = getColumnIndexOrThrow(statement, "local_id")
                    val _columnIndexOfCid = getColumnIndexOrThrow(statement, "cid")
                    val _columnIndexOfMsgSeq = getColumnIndexOrThrow(statement, "msg_seq")
                    val _columnIndexOfMsgId = getColumnIndexOrThrow(statement, "msg_id")
                    val _columnIndexOfClientMsgId = getColumnIndexOrThrow(statement, "client_msg_id")
                    val _columnIndexOfSenderId = getColumnIndexOrThrow(statement, "sender_id")
                    val _columnIndexOfMsgType = getColumnIndexOrThrow(statement, "msg_type")
                    val _columnIndexOfContent = getColumnIndexOrThrow(statement, "content")
                    val _columnIndexOfMentionIds = getColumnIndexOrThrow(statement, "mention_ids")
                    val _columnIndexOfReplyToSeq = getColumnIndexOrThrow(statement, "reply_to_seq")
                    val _columnIndexOfStatus = getColumnIndexOrThrow(statement, "status")
                    val _columnIndexOfSendStatus = getColumnIndexOrThrow(statement, "send_status")
                    val _columnIndexOfAttempts = getColumnIndexOrThrow(statement, "attempts")
                    val _columnIndexOfUploadState = getColumnIndexOrThrow(statement, "upload_state")
                    val _columnIndexOfLocalPath = getColumnIndexOrThrow(statement, "local_path")
                    val _columnIndexOfErrorCode = getColumnIndexOrThrow(statement, "error_code")
                    val _columnIndexOfTs = getColumnIndexOrThrow(statement, "ts")
                    val _columnIndexOfCreatedAt = getColumnIndexOrThrow(statement, "created_at")
                    val _columnIndexOfLocalFlags = getColumnIndexOrThrow(statement, "local_flags")
                    val _columnIndexOfTranscript = getColumnIndexOrThrow(statement, "transcript")
                    val _columnIndexOfSig = getColumnIndexOrThrow(statement, "sig")
                    val _result = mutableListOf<MessageEntity>()
                    // Collects every matching row in the order the query returns them, and gives
                    // an empty list when none match.
                    while (statement.step()) {
                        _result +=
                            MessageEntity(
                                localId = statement.getLong(_columnIndexOfLocalId),
                                cid = statement.getLong(_columnIndexOfCid),
                                msgSeq = statement.getLong(_columnIndexOfMsgSeq),
                                msgId = statement.getLong(_columnIndexOfMsgId),
                                clientMsgId = statement.getText(_columnIndexOfClientMsgId),
                                senderId = statement.getLong(_columnIndexOfSenderId),
                                msgType = statement.getText(_columnIndexOfMsgType),
                                content = statement.getText(_columnIndexOfContent),
                                mentionIds = statement.getText(_columnIndexOfMentionIds),
                                replyToSeq = statement.getLong(_columnIndexOfReplyToSeq),
                                status = statement.getLong(_columnIndexOfStatus).toInt(),
                                sendStatus = statement.getLong(_columnIndexOfSendStatus).toInt(),
                                attempts = statement.getLong(_columnIndexOfAttempts).toInt(),
                                uploadState = statement.getLong(_columnIndexOfUploadState).toInt(),
                                localPath = statement.getText(_columnIndexOfLocalPath),
                                errorCode = statement.getLong(_columnIndexOfErrorCode).toInt(),
                                ts = statement.getLong(_columnIndexOfTs),
                                createdAt = statement.getLong(_columnIndexOfCreatedAt),
                                localFlags = statement.getLong(_columnIndexOfLocalFlags).toInt(),
                                transcript = if (statement.isNull(_columnIndexOfTranscript)) {
                                    null
                                } else {
                                    statement.getText(
                                        _columnIndexOfTranscript
                                    )
                                },
                                sig = statement.getText(_columnIndexOfSig),
                            )
                    }
                    _result
                }

            else -> return ((p1 as String).takeIf { it.isBlank() }?.let {
                if (it.length >= s.length) {
                    it
                } else {
                    s
                }
            }
                ?: (s + p1))
        }
    }
}
