/*
 * Packs the arguments for one of three composables into two untyped slots and a number; invoke
 * picks the target by classId and casts the slots back to the types that target takes.
 */
package im.app.call

import androidx.compose.runtime.Composable

import im.app.AccountSession
import im.app.locshare.LocationShareBanner
import im.app.ui.media.FileHeader
import im.core.presentation.NameResolver

private class GroupCallBannerLambda(
    private val first: Any,
    private val number: Long,
    private val second: Any,
    private val classId: Int,
) {
    /**
     * Maps to first=em, number=size, second=name and classId 4, so invoke falls to else and calls
     * FileHeader(em, name, size).
     */
    constructor(size: Long, em: String, name: String) : this(em, size, name, 4)

    // classId 决定重组的是通话横幅、位置共享横幅还是文件头
    @Composable
    operator fun invoke(): Unit = when (classId) {
        0, 1 -> GroupCallBanner(first as AccountSession, number, second as NameResolver)
        2, 3 -> LocationShareBanner(first as AccountSession, number, second as NameResolver)
        else -> FileHeader(first as String, second as String, number)
    }
}
