/*
 * Emits one lazy-list row per element for four screens: pinned-strip video tiles, history search
 * results, drive file versions and meeting members. Each function only maps its list to items and
 * forwards taps to callbacks or shared state supplied by the caller, so the caller keeps all
 * selection and navigation. Every tap lambda captures the element of its own row, so a tap always
 * reports the element that row shows.
 */
package im.app.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import im.app.ui.chat.HistoryResults
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.Message
import im.core.presentation.CardUi
import im.core.presentation.ChatHistory
import im.core.presentation.DriveUi
import im.core.presentation.NameResolver
import im.core.protocol.DriveVersion
import im.core.protocol.MeetingMember

import java.time.ZoneId

import im.app.ui.meeting.MemberActions
import im.app.ui.meeting.MemberRow

/**
 * Each tenant gets a fixed 96 by 128 dp box holding a tile at the small stream size, with tapping
 * on and dragging off.
 */
internal fun LazyListScope.stripTiles(
    tenants: List<Long>,
    mgr: MeetingManager,
    ui: MeetingManager.Ui,
    names: Map<Long, String>,
    selfTenant: Long,
    onPin: (Long) -> Unit,
) {
    items(tenants) { tenant ->
        Box(Modifier.size(96.dp, 128.dp)) {
            // The tap reports the tenant of this tile to onPin. Pinning itself is left to the
            // caller.
            Tile(
                mgr = mgr, ui = ui, tenant = tenant, names = names, selfTenant = selfTenant,
                size = MeetingEngine.Stream.SMALL, tap = true, drag = false, onTap = { onPin(tenant) },
            )
        }
    }
}

internal fun LazyListScope.historyResultRows(
    messages: List<Message>,
    resolver: NameResolver,
    results: HistoryResults,
    now: Long,
    zone: ZoneId?,
    onOpen: (Message) -> Unit,
) {
    // The sender name and date text are recomputed for each row. Every row receives the same
    // query, taken from results.
    items(messages) { message ->
        val sender = resolver.name(message.senderId)
        val query = results.q.query
        // zone is asserted non-null here, so callers must supply one whenever messages is
        // non-empty.
        val date = ChatHistory.dateText(message.ts, now, zone!!)
        TextResultRow(message, sender, query, date, { onOpen(message) })
    }
}

internal fun LazyListScope.driveVersionRows(
    versions: List<DriveVersion>,
    picked: MutableState<Pair<Int, DriveVersion>?>,
    colors: ImColors,
    nameOf: (Long) -> String,
    now: Long,
    allVersions: List<DriveVersion>,
) {
    // A tap stores the pair of index and version in picked, so the state holds whichever row was
    // tapped last. The index is the position in versions, not in allVersions.
    itemsIndexed(versions) { index, version ->
        Column(Modifier.fillMaxWidth().clickable(onClick = { picked.value = index to version })) {
            Column(
                Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                // With five entries in allVersions, index 0 shows 5 and index 4 shows 1. The label
                // counts from allVersions.size, so a shorter versions list still numbers from the
                // full list's size.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Newest version carries the highest number.
                    Text("\u7248\u672c ${allVersions.size - index}", color = colors.text, style = ImType.rowTitle)
                    // Only a version flagged current gets the extra inked tag, placed 6 dp after
                    // its label.
                    if (version.current) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "\u5f53\u524d",
                            Modifier.clip(RoundedCornerShape(3.dp)).background(colors.ink)
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                            color = colors.onInk, style = ImType.tag,
                        )
                    }
                }
                // The second line joins the formatted size, the creator's name and the creation
                // time relative to now.
                Text(
                    "${CardUi.format(version.size)} \u00b7 ${nameOf(version.createdBy)} \u00b7 ${DriveUi.time(version.createdAt, now)}",
                    Modifier.padding(top = 2.dp),
                    color = colors.text3, style = ImType.meta,
                )
            }
            // A 1 dp divider is drawn below every row, including the last.
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
        }
    }
}

internal fun LazyListScope.memberRows(
    members: List<MeetingMember>,
    ui: MeetingManager.Ui,
    selfTenant: Long,
    onTap: (MeetingMember) -> Unit,
    colors: ImColors,
    mgr: MeetingManager,
) {
    // Each member row receives an action-menu composable built for that member. A tap on the row
    // hands the member to onTap.
    items(members) { member ->
        MemberRow(
            ui, member, selfTenant,
            { MemberActions(mgr, ui, member, colors) },
            { onTap(member) },
        )
    }
}
