/*
 * A download record row of the downloads list (the me part's downloads screen): it formats the
 * record's size, sender and time and opens the file on tap. It was stored with the drive rows.
 */
package im.app.ui.drive

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.app.media.MediaFiles
import im.app.ui.me.DownloadRow
import im.app.ui.me.openDownloadRecord
import im.app.ui.media.FilePreviewArgs
import im.core.presentation.CardUi
import im.core.presentation.DownloadGroup
import im.core.presentation.DownloadRecord
import im.core.presentation.Downloads
import im.core.presentation.DriveUi
import im.core.protocol.DriveNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.Locale

@Composable
private fun LazyItemScope.DownloadRecordItem(
    records: List<DownloadRecord>,
    index: Int,
    group: DownloadGroup,
    now: Long,
    scope: CoroutineScope,
    files: MediaFiles,
    filePreview: (FilePreviewArgs) -> Unit,
    selectedState: MutableState<DownloadRecord?>,
    menuState: MutableState<DownloadRecord?>,
) {
    val record = records[index]
    val meta = run {
        val time = Instant.ofEpochMilli(record.at).atOffset(Downloads.ZONE)
        val time2 = String.format(Locale.ROOT, "%02d:%02d", time.hour, time.minute)
        // Counts whole days between today and the record's day, both in Downloads.ZONE. A
        // difference of 0 or 1 shows only the time, such as "09:05"; older records also show month
        // and day.
        val days = Downloads.day(now).toEpochDay() - time.toLocalDate().toEpochDay()
        val labels2 = if (days in 0..1) {
            time2
        } else {
            "${time.monthValue}\u6708${time.dayOfMonth}\u65e5 $time2"
        }
        // Blank parts are dropped so no stray separator appears; a size, an empty sender and a
        // time give "size · time".
        listOf(CardUi.format(record.size), record.from, labels2).filter { t -> t.isNotBlank() }
            .joinToString(" · ")
    }
    // An identity check against the group's final item, so only that exact object counts as last;
    // last() throws if the group is empty.
    val isLast = record === group.items.last()
    DownloadRow(
        record,
        meta,
        isLast,
        onClick = remember(scope, files, filePreview, record) {
            {
                scope.launch {
                    @Suppress("UNCHECKED_CAST")
                    openDownloadRecord(
                        files,
                        record,
                        filePreview,
                        selectedState as MutableState<Any?>,
                    )
                }
                // Makes the click lambda return Unit rather than the launched Job.
                Unit
            }
        },
        onLongClick = remember(record) { { menuState.value = record } },
    )
}
