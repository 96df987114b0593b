/*
 * Runs one of many small UI actions, chosen by classId, using two captured values that each branch
 * casts to the types it expects. Most branches write a value into a Compose MutableState or pass a
 * value to a captured callback. Others launch coroutines on a session scope, move a map camera,
 * start an activity, or write to SharedPreferences or the clipboard. If classId and the captured
 * values don't match, the cast fails with ClassCastException when invoke runs, not when the object
 * is built. Every branch returns Unit.
 */
package im.app.ui.login

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng

import im.app.AccountSession
import im.app.CrashLog
import im.app.DownloadLog
import im.app.media.ChatFileKind
import im.app.media.OpenWithApps
import im.app.ui.chat.ChatRecordNav
import im.app.ui.chat.ChatRecordRef
import im.app.ui.components.SheetAction
import im.app.ui.components.ImBottomSheetScope
import im.app.ui.components.Toasts
import im.app.ui.drive.DriveNav
import im.app.ui.drive.FolderState
import im.app.ui.favorite.delete
import im.app.ui.theme.AppearanceSetting
import im.core.model.AccountInvite
import im.core.model.Favorite
import im.core.model.GroupMember
import im.core.model.InvitePending
import im.core.model.LoginSession
import im.core.presentation.Appearance
import im.core.presentation.CaptchaResult
import im.core.presentation.CertController
import im.core.presentation.CertSlot
import im.core.presentation.DeviceAccountRow
import im.core.presentation.DownloadRecord
import im.core.presentation.DriveUi
import im.core.presentation.MapApps
import im.core.presentation.Place
import im.core.presentation.WorkStatuses
import im.core.protocol.DriveNode
import im.core.protocol.DrivePathItem
import im.core.protocol.DriveSpace
import im.data.network.BlockedUser

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Small parameterless handlers of several screens; [classId] selects which one runs. */
@Suppress("UNCHECKED_CAST")
class LoginScreenLambda1(
    val classId: Int,
    val first: Any?,
    val second: Any?,
) : () -> Any? {

    /**
     * Sets classId to 21 and swaps the argument order, so the invite becomes first and the state
     * second, which is what case 21 casts.
     */
    constructor(state: MutableState<*>, invite: AccountInvite) : this(21, invite, state)

    override fun invoke(): Any? {
        when (classId) {
            // Only the invite's ticket is stored in the state, not the whole InvitePending.
            0 -> (second as MutableState<Any?>).value = (first as InvitePending).ticket
            1 -> (first as ImBottomSheetScope).dismiss((second as SheetAction).onClick)
            2 -> {
                // Pops the last entry; with nothing left the fallback runs instead
                val list = first as SnapshotStateList<Any?>
                if (list.isNotEmpty()) {
                    list.removeAt(list.lastIndex)
                } else {
                    (second as () -> Any?).invoke()
                }
            }
            3 -> (second as MutableState<Any?>).value = first as DriveNode
            4 -> {
                val state = first as FolderState
                // The folder is marked as loading before the counter changes, so a screen reading
                // both sees loading as soon as the counter moves; a counter at 3 is passed on as
                // 4.
                state.loading = true
                val counter = second as MutableIntState
                counter.intValue = counter.intValue + 1
            }
            5 -> (first as (Any?) -> Any?).invoke((second as DrivePathItem).nodeId)
            // Opens the root of the home view's main space; case 7 opens the root of a space it is
            // given.
            6 -> (first as DriveNav).openFolder.invoke((second as DriveUi.Home).let { DriveNode(it.main.role, it.main.rootId, it.main.spaceId, it.title) })
            7 -> (first as DriveNav).openFolder.invoke((second as DriveSpace).let { DriveNode(it.role, it.rootId, it.spaceId, DriveUi.spaceName(it.kind, it.name)) })
            8 -> {
                // With no ChatRecordNav the tap does nothing; otherwise a record reference is
                // built around the favorite's id and handed to open.
                val nav = first as ChatRecordNav?
                if (nav != null) {
                    val ref = ChatRecordRef(favoriteId = (second as Favorite).favoriteId)
                    nav.open.invoke(ref)
                }
            }
            9 -> (first as (Any?) -> Any?).invoke(second)
            10 -> (second as MutableState<Any?>).value = first as Favorite
            11 -> {
                val favorite = second as Favorite
                val session = first as AccountSession
                // The delete is only launched on the session scope; this handler returns at once,
                // and the outcome is not observed here.
                session.scope.launch { delete(session, favorite.favoriteId) }
            }
            12 -> (first as (Any?) -> Any?).invoke((second as GroupMember).userId)
            13 -> {
                val place = second as Place
                // The camera is centred on the place's latitude and longitude through AMap's
                // animateCamera.
                val update: CameraUpdate = CameraUpdateFactory.newLatLng(LatLng(place.latitude, place.longitude))
                (first as AMap).animateCamera(update)
            }
            14 -> {
                // Opens the target in the chosen map app; a toast tells when that fails
                val context = first as Context
                val target = second as MapApps.Target
                val result = runCatching {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
                    // setPackage limits resolution to the chosen map app, so an app that is not
                    // installed fails inside runCatching and ends in the toast rather than a
                    // crash.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target.uri))
                        .setPackage(target.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                if (result.exceptionOrNull() != null) {
                    Toasts.show("\u6253\u4e0d\u5f00" + target.label)
                }
            }
            // Ends the captcha page with CaptchaResult.Cancelled, sharing the same AtomicBoolean
            // and state as the other finish paths.
            15 -> finishCaptchaPage(
                first as AtomicBoolean,
                second as MutableState<CaptchaResult?>,
                CaptchaResult.Cancelled,
            )
            16 -> {
                // Drops the photo of the slot unless a submit is running
                val controller = first as CertController
                val slot = second as CertSlot
                val state = controller.state
                if (!state.submitting && state.photos.containsKey(slot)) {
                    val current = controller.state
                    val recognizing = current.recognizing
                    // The slot's photo is removed. recognizing is cleared only if it pointed at
                    // this slot, and recognizeNote survives only when the removed slot is ID_BACK.
                    // For example, removing ID_BACK while recognizing is ID_BACK gives recognizing
                    // null and keeps the note.
                    controller.setState(current.copy(
                        photos = current.photos - slot,
                        recognizing = if (recognizing == slot) null else recognizing,
                        recognizeNote = if (slot == CertSlot.ID_BACK) current.recognizeNote else null,
                    ))
                }
            }
            17 -> {
                (first as (Any?) -> Any?).invoke("")
                (second as FocusRequester).requestFocus()
            }
            18 -> {
                val context = first as Context
                val mode = second as Appearance.Mode
                // The in-memory setting changes first, so readers of AppearanceSetting see the new
                // mode at once. apply() then stores mode.key under "appearance" in the "im"
                // preferences without blocking.
                AppearanceSetting.loaded = true
                AppearanceSetting.mode = mode
                context.getSharedPreferences("im", Context.MODE_PRIVATE).edit().putString("appearance", mode.key).apply()
            }
            19 -> {
                val session = first as AccountSession
                val id = (second as DownloadRecord).id
                val downloads: DownloadLog = session.downloads
                // The removal runs on the download log's own scope; this handler does not wait
                // for it.
                downloads.remove(id)
            }
            20 -> (second as MutableState<Any?>).value = first as DownloadRecord
            21 -> {
                // Removes the declined invite from the shown list
                val state = second as MutableState<Any?>
                val value = state.value as List<AccountInvite>?
                val invite = first as AccountInvite
                // A null list stays null. Both kind and id must match, so an invite with the same
                // id but another kind stays. The toast is shown even when nothing was removed.
                state.value = value?.filterNot { it.kind == invite.kind && it.id == invite.id }
                Toasts.show("\u5df2\u62d2\u7edd\u9080\u8bf7")
            }
            22 -> (second as MutableState<Any?>).value = first as LoginSession
            23 -> (first as (Any?) -> Any?).invoke(second as () -> Any?)
            24 -> (first as (Any?) -> Any?).invoke((second as BlockedUser).user.userId)
            25 -> {
                (first as Context).getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData.newPlainText("crash", (second as CrashLog.Entry).text))
                Toasts.show("\u5df2\u590d\u5236\uff0c\u53ef\u4ee5\u7c98\u8d34\u53d1\u7ed9\u7ba1\u7406\u5458")
            }
            26 -> {
                // Forgets every remembered default app ("d:" keys) and reloads the list
                val apps = first as OpenWithApps
                val prefs: SharedPreferences = apps.prefs
                val editor = prefs.edit()
                // The matching keys are copied into a list before any removal, and all removals go
                // through one editor applied once. Because apply() updates the in-memory
                // preferences immediately, defaultKeys() afterwards no longer sees the removed
                // entries.
                val keys = prefs.all.keys.filter { it.startsWith("d:", false) }
                for (key in keys) {
                    editor.remove(key)
                }
                editor.apply()
                (second as MutableState<Any?>).value = apps.defaultKeys()
            }
            27 -> {
                val state = second as MutableState<Set<Any?>>
                val kind = first as ChatFileKind
                // Toggles the kind's membership by building a new set, so the state receives a new
                // value. {k} with k gives {}, and {} with k gives {k}.
                state.value = if (state.value.contains(kind)) state.value - kind else state.value + kind
            }
            28 -> (second as MutableState<Any?>).value = first as DeviceAccountRow
            else -> (first as (Any?) -> Any?).invoke(second as WorkStatuses.ClearOption)
        }
        // Unit is returned on every path, including the fallback for any classId outside 0 to 28.
        return Unit
    }
}
