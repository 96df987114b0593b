/*
 * Groups two-argument callbacks into one Function2 that holds no session state, with classId
 * choosing the branch. Restart branches take the composer in p1 and pass a fixed value through
 * updateChangedFlags. Key branches read an id from the item in p2 and ignore p1. The remaining
 * branches react to an ApiException in p2 or transform the value in p1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import im.app.meeting.MeetingManager
import im.app.ui.calendar.WeekHeader
import im.app.ui.chat.HistoryLoadingRow
import im.app.ui.components.PopupWatermark
import im.app.ui.components.RowDivider
import im.app.ui.components.SheetGrabber
import im.app.ui.components.ToastHost
import im.app.ui.components.Toasts
import im.app.ui.container.ScanLine
import im.app.ui.friends.PrivacyNote
import im.app.ui.login.BrandMark
import im.app.ui.conversations.AppNotifyIcon
import im.core.model.ApiException
import im.core.model.GroupInfo
import im.core.model.GroupMember
import im.core.model.TenantLink
import im.core.presentation.AssistantAppsUi
import im.core.presentation.OrgTree
import im.core.protocol.AssistantSession
import im.core.protocol.AssistantTask
import im.core.protocol.DriveVersion
import java.time.ZoneId

/** Two-argument callbacks (API error handling, meeting state, list keys and composable restarts), selected by [classId]. */
class AccountSessionLambda7(val classId: Int) : kotlin.Function2<Any?, Any?, Any?> {
    /** Takes a leading Byte and ignores it, so a two-argument call builds the same object. */
    constructor(unused: Byte, classId: Int) : this(classId)

    override fun invoke(p1: Any?, p2: Any?): Any? = when (classId) {
        0 -> {
            val e = p2 as ApiException
            // Sending is blocked until a given time
            if (e.code == 18000) {
                // A missing until value counts as zero, and then no toast is shown; other error
                // codes are ignored, and the branch returns Unit either way.
                val until = e.data["until"] as Long?
                if ((until ?: 0L) > 0L) {
                    Toasts.show(OrgTree.text(e, "send", ZoneId.systemDefault()))
                }
            }
            Unit
        }
        1 -> (::DarkSystemBars as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        2 -> (::NotificationPermission as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        3 -> (::NotificationPermission as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        4 -> (::LightSystemBars as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        5 -> (::ThemedSystemBars as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        6 -> {
            val ui = p1 as MeetingManager.Ui
            val userId = p2 as Long
            // Removes the user from all four per-user collections in one copy and leaves the rest
            // of the Ui unchanged; a collection that lacks the user stays as it is.
            ui.copy(
                audioOn = ui.audioOn - userId,
                videoOn = ui.videoOn - userId,
                subOn = ui.subOn - userId,
                speaking = ui.speaking - userId,
            )
        }
        7 -> (p2 as AssistantAppsUi.Block).app.appId
        8 -> (::NewTag as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        9 -> (p2 as AssistantTask).id
        10 -> (p2 as AssistantSession).id
        11 -> (::WeekHeader as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        12 -> (::HistoryLoadingRow as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        // Builds a composite key from an Int and a String; for example, 3 and "a" give "3|a".
        13 -> "${p1 as Int}|${p2 as String}"
        14 -> (::ToastHost as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        15 -> (::ToastHost as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        16 -> (::ToastHost as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        17 -> (::RowDivider as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        18 -> (::SheetGrabber as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        19 -> (::PopupWatermark as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        20 -> (p2 as TenantLink).linkId
        // Keys a Pair by its first component alone, so pairs with equal first values get the same
        // key.
        21 -> (p2 as Pair<*, *>).first
        22 -> (::Skeleton as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        23 -> (::ScanLine as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        // Unlike the other restart branches, this one passes 7 rather than 1 to
        // updateChangedFlags.
        24 -> (::AppNotifyIcon as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(7))
        25 -> (p2 as DriveVersion).versionId
        26 -> (::PrivacyNote as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
        27 -> (p2 as GroupInfo).groupId
        28 -> (p2 as GroupMember).userId
        else -> (::BrandMark as (Composer, Int) -> Unit)(p1 as ComposerImpl, updateChangedFlags(1))
    }
}
