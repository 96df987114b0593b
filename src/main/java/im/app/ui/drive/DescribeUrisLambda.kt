/*
 * Looks up the display name and size of each URI through the content resolver, in input order, and
 * returns one PickedFile per URI that yields a row. The coroutine scope argument is unused and
 * nothing switches dispatcher, so the queries run in the caller's context.
 */
package im.app.ui.drive

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.CoroutineScope

/** 把一批 URI 的显示名和大小一次取全；查询失败或无结果的 URI 跳过。 */
class DescribeUrisLambda(
    private val  uris: List<Uri>,
    private val  context: Context,
) : suspend (CoroutineScope) -> List<PickedFile> {
    override suspend fun invoke(scope: CoroutineScope): List<PickedFile> {
        val out = ArrayList<PickedFile>()
        for (uri in uris) {
            // runCatching turns a query exception into null, so one bad URI is skipped instead of
            // failing the batch; a null cursor or an empty result is skipped the same way.
            val meta = runCatching {
                context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null,
                    null,
                    null,
                )?.use { c ->
                    if (c.moveToFirst()) {
                        // A missing or blank name falls back to a fixed label.
                        val name = c.getString(0)?.takeIf { it.isNotBlank() } ?: "文件"
                        // An unknown size is stored as -1.
                        val size = if (c.isNull(1)) -1L else c.getLong(1)
                        PickedFile(uri, name, size)
                    } else {
                        null
                    }
                }
            }.getOrNull()
            if (meta != null) out.add(meta)
        }
        return out
    }
}
