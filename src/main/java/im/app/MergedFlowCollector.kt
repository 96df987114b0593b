/*
 * Reshapes each value on its way to a downstream FlowCollector, with the integer classId, fixed at
 * construction, choosing the transformation. Every emit runs only the branch for that id. The
 * branches parse a JSON page description into PageBlockData, turn conversations, users or
 * workbench apps into ids, sets, sums or flags, or drop values. Each branch casts the incoming
 * Any? to the type it expects, so an instance must only collect the flow its id was written for,
 * or emit throws ClassCastException. No state is kept between calls.
 */
package im.app

import im.app.ui.chat.ChatViewModel.Directory
import im.app.ui.chat.ChatViewModel.Window
import im.core.model.TenantLink
import im.core.presentation.ConversationOrder
import im.core.presentation.OrgTree
import im.core.presentation.PageBlock
import im.core.presentation.PageBlockData
import im.core.presentation.PageEntries
import im.core.presentation.PageSlots
import im.core.protocol.ProtocolJson
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Collector shared by several flow transforms; [classId] selects which
 * mapping or filter is applied before the value is forwarded downstream.
 */
class MergedFlowCollector(
    private val downstream: FlowCollector<Any?>,
    private val classId: Int,
) : FlowCollector<Any?> {

    /**
     * Each call emits at most one value. Branch 6 can emit nothing, and for any unlisted id a null
     * value is dropped while anything else is passed through unchanged.
     */
    override suspend fun emit(value: Any?) {
        when (classId) {

            0 -> {
                // A null or empty string, malformed JSON or a top level that is not an object all
                // become PageBlockData.EMPTY, because runCatching swallows parse failures.
                val raw = value as String?
                val obj: JsonObject? = if (raw.isNullOrEmpty()) null else runCatching {
                    ProtocolJson.parseToJsonElement(raw) as? JsonObject
                }.getOrNull()
                // A missing or non-string version becomes an empty string, and any version is
                // trimmed. The hide and allow sets keep only known entries, in first-seen order,
                // with duplicates collapsed by the LinkedHashSet.
                downstream.emit(if (obj == null) PageBlockData.EMPTY else PageBlockData(
                    version = ((obj["version"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "").trim(),
                    items = ((obj["items"] as? JsonArray) ?: emptyList()).mapNotNull { el ->
                        val it = el as? JsonObject ?: return@mapNotNull null
                        val blockId = OrgTree.long("block_id", it)
                        // Items without a positive block_id are skipped without error, as are
                        // items that are not objects.
                        if (blockId <= 0) return@mapNotNull null
                        val slot = OrgTree.string("slot", it)
                        val type = OrgTree.string("type", it)
                        // A slot missing from PageSlots.ALLOWED yields an empty set, so that item
                        // is dropped whatever its type.
                        if (type !in PageSlots.ALLOWED[slot].orEmpty()) return@mapNotNull null
                        val content = (it["content"] as? JsonObject) ?: return@mapNotNull null
                        // Content that is not an object, or that OrgTree.content rejects or throws
                        // on, drops only this item and leaves the rest of the page intact.
                        val blockContent = runCatching { OrgTree.content(type, content) }.getOrNull() ?: return@mapNotNull null
                        PageBlock(
                            blockId = blockId,
                            rev = OrgTree.long("rev", it),
                            source = OrgTree.string("source", it),
                            slot = slot,
                            type = type,
                            sort = OrgTree.long("sort", it).toInt(),
                            startAt = OrgTree.long("start_at", it),
                            endAt = OrgTree.long("end_at", it),
                            closable = (it["closable"] as? JsonPrimitive)?.booleanOrNull == true,
                            content = blockContent,
                        )
                    },
                    hide = ((obj["hide"] as? JsonArray) ?: emptyList()).mapNotNullTo(linkedSetOf()) { el ->
                        OrgTree.str(el)?.takeIf { it in PageEntries.KNOWN }
                    },
                    allow = ((obj["allow"] as? JsonArray) ?: emptyList()).mapNotNullTo(linkedSetOf()) { el ->
                        OrgTree.str(el)?.takeIf { it in PageEntries.ALLOW_KNOWN }
                    },
                ))
            }

            1 -> {
                val links = value as List<TenantLink>
                // Takes the union of memberIds over all links, so ids shared by several links
                // appear once, and an empty list emits an empty set.
                downstream.emit(links.flatMapTo(HashSet()) { it.memberIds })
            }

            2 -> {
                val page = value as im.core.presentation.PageBlockData
                // Branches 2 and 5 read the allow set built by branch 0, so an entry filtered out
                // there reads as false here.
                downstream.emit("assistant" in page.allow)
            }

            3 -> {
                // Branches 3, 4, 8 and 10 are identical and emit 0L for a null or non-group
                // conversation.
                val conv = value as im.core.model.Conversation?
                downstream.emit((conv?.takeIf { it.type == im.core.model.ConvType.GROUP }?.groupId) ?: 0L)
            }

            4 -> {
                val conv = value as im.core.model.Conversation?
                downstream.emit((conv?.takeIf { it.type == im.core.model.ConvType.GROUP }?.groupId) ?: 0L)
            }

            5 -> {
                val page = value as im.core.presentation.PageBlockData
                downstream.emit("drive" in page.allow)
            }

            6 -> {
                val ready = value as Boolean
                // A false value is never forwarded, so downstream only ever sees true.
                if (ready) downstream.emit(ready)
            }

            7 -> {
                val window = value as Window
                downstream.emit(window.messages)
            }

            8 -> {
                val conv = value as im.core.model.Conversation?
                downstream.emit((conv?.takeIf { it.type == im.core.model.ConvType.GROUP }?.groupId) ?: 0L)
            }

            9 -> {
                val users = value as Map<Long, im.core.model.User>
                // The names map shares the users map's keys. botIds holds the userId of every user
                // flagged isBot.
                val directory = Directory(
                    users = users,
                    names = users.mapValues { (_, user) -> user.name },
                    bots = users.values.filter { it.isBot }.mapTo(HashSet()) { it.userId },
                )
                downstream.emit(directory)
            }

            10 -> {
                val conv = value as im.core.model.Conversation?
                downstream.emit((conv?.takeIf { it.type == im.core.model.ConvType.GROUP }?.groupId) ?: 0L)
            }

            11 -> {
                val apps = value as List<im.core.model.WorkbenchApp>
                // Summing as Long keeps large badge totals from overflowing Int, and an empty list
                // emits 0.
                downstream.emit(apps.sumOf { it.badge.toLong() })
            }

            12 -> {
                val apps = value as List<im.core.model.WorkbenchApp>
                downstream.emit(apps.mapTo(HashSet()) { it.appId })
            }

            13 -> {
                val convs = value as List<im.core.model.Conversation>
                // The clock is read once per emission, so every row is tested against the same
                // instant. At most five conversations pass, taken after sorting, not before.
                val noon = System.currentTimeMillis()
                downstream.emit(
                    convs.asSequence()
                        .filter { item -> TimeSplit.rowIn(noon, item.lastMsgTs) }
                        .sortedWith(ConversationOrder)
                        .take(5)
                        .toList()
                )
            }

            else -> value?.let { downstream.emit(it) }
        }
    }
}

/** Splits the conversation list by day. */
private object TimeSplit {
    /** Whether the last message at [at] falls on the same local day as [now]. */
    fun rowIn(now: Long, at: Long): Boolean {
        val zone = java.time.ZoneId.systemDefault()
        return java.time.Instant.ofEpochMilli(at).atZone(zone).toLocalDate() == java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    }
}
