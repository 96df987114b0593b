/*
 * Builds the contacts lazy list as a function applied to a LazyListScope, in fixed order: entry
 * tiles, an empty placeholder, letter sections with sticky headers, an external contacts block,
 * and a final count item. Which tiles appear depends on showFileHelper, whether groups exist and
 * isPersonal. Every contact row click passes a user id to openProfile.
 */
package im.app.ui.contacts

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import im.app.ui.theme.ImColors
import im.core.model.GroupInfo
import im.core.presentation.FriendIndex

private class ContactsListContent(
    private val groups: List<GroupInfo>,
    private val isPersonal: Boolean,
    private val sections: List<FriendIndex.Section>,
    private val externals: List<FriendIndex.Entry>,
    private val showFileHelper: MutableState<Boolean>,
    private val openFileHelper: () -> Unit,
    private val pendingFriends: Int,
    private val openNewFriends: () -> Unit,
    private val openGroups: () -> Unit,
    private val openLinks: () -> Unit,
    private val openOrg: () -> Unit,
    private val onEmptyAction: () -> Unit,
    private val openProfile: (Long) -> Unit,
    private val colors: ImColors,
    private val expanded: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    @OptIn(ExperimentalFoundationApi::class)
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            if (showFileHelper.value) item("entry-file-helper") { FileHelperEntry(openFileHelper) }
            // The entry object is built and then invoked at once, so the tile always renders with
            // this list's pending count.
            item("entry-new") { NewFriendsEntryContent(pendingFriends, openNewFriends)() }
            item("entry-groups") { GroupsEntry(groups, isPersonal, openGroups) }
            // The links tile needs at least one group, and the org tile is left out for personal
            // accounts.
            if (groups.isNotEmpty()) item("entry-links") { LinksEntry(openLinks, isPersonal) }
            if (!isPersonal) item("entry-org") { OrgEntry(openOrg) }
            // The placeholder shows only when both sections and externals are empty, and the entry
            // tiles still sit above it.
            if (sections.isEmpty() && externals.isEmpty()) {
                item("empty") { EmptyEntry(onEmptyAction) }
            }
            sections.forEach { section ->
                stickyHeader(key = "h-${section.letter}") {
                    SectionHeader(section.letter)
                }
                // Rows are keyed by friend userId, so each id must appear in only one section and
                // must differ from every external friend's userId, because lazy list keys must be
                // unique across the whole list.
                items(
                    count = section.entries.size,
                    key = { i -> section.entries[i].friend.userId },
                    contentType = { "contact-row" },
                ) { i ->
                    val e = section.entries[i]
                    ContactRow(item = e, onClick = { openProfile(e.friend.userId) })
                }
            }
            if (externals.isNotEmpty()) {
                stickyHeader(key = "h-external") {
                    ExternalGroupHeader()
                }
                items(
                    count = externals.size,
                    key = { i -> externals[i].friend.userId },
                    contentType = { "external-row" },
                ) { i ->
                    val e = externals[i]
                    ExternalRow(item = e, onClick = { openProfile(e.friend.userId) })
                }
            }
            // The count item is always last and shares the expanded state with its caller, so
            // toggling it survives list rebuilds.
            item("count") { CountEntry(sections, externals, colors, expanded) }
        }
    }
}
