/*
 * Runs one of seven small callbacks, chosen by an integer selector, over three captured values:
 * recording an uploaded file on a message, saving a meeting title, emitting lazy-list rows for a
 * loaded user list, building a report view model or a disposal handler, filtering users by a
 * search query, and swapping a refreshed session into a stored account. The two secondary
 * constructors reorder their arguments into the slots that the filter and session cases read.
 * Every case casts its argument and slots to fixed types, so an instance built with the wrong
 * values for its selector throws ClassCastException.
 */
package im.core.sync

import android.webkit.WebView
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation.compose.`NavHostKt$NavHost$32`
import im.app.AccountNavDisposable
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.meeting.MeetingManager
import im.app.ui.media.MediaPickerAlbumItems
import im.app.ui.media.AlbumListItems
import im.app.ui.orgadmin.Loadable
import im.app.ui.orgadmin.OrgAdminNav
import im.app.ui.report.ReportTarget
import im.app.ui.report.ReportViewModel
import im.app.ui.scan.WebPreviewAsks
import im.app.wechat.WeChatLambda
import im.core.model.Message
import im.core.model.User
import im.core.presentation.OrgIndex
import im.core.protocol.FileContent
import im.data.network.StoredAccount
import im.data.network.StoredSession
import kotlin.jvm.internal.Ref

/**
 * Shared one-argument callback; [classId] selects which of the bundled callbacks runs
 * and [arg0], [arg1], [arg2] hold its captured values.
 */
class SendQueueLambda(
    @JvmField val arg0: Any?,
    @JvmField val arg1: Any?,
    @JvmField val arg2: Any?,
    @JvmField val classId: Int,
) : (Any?) -> Any? {

    /**
     * Puts the session in arg0, the flag in arg1 and the token in arg2, and selects the session
     * case, which handles any selector outside 0 to 5.
     */
    constructor(session: StoredSession, refreshToken: String, replaced: Ref.BooleanRef) :
        this(session, replaced, refreshToken, 6)

    /**
     * Puts the no-space query in arg0, the map in arg1 and the lowercase query in arg2 for the
     * user filter.
     */
    constructor(qLower: String, qNoSpaceLower: String, avatarMap: LinkedHashMap<*, *>) :
        this(qNoSpaceLower, avatarMap, qLower, 5)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        // Cases 1 and 2 act only through side effects and return Unit.
        return when (classId) {
            0 -> {
                val it = o as Message
                (arg0 as Ref.ObjectRef<Any?>).element = it.localPath
                val fileContent = arg1 as FileContent
                val video = fileContent.video
                // Clears the first field of the content and of its video, sets status to 1 and
                // stores arg2 as the local file path.
                it.copy(
                    content = fileContent.copy(url = "", video = video?.copy(thumbUrl = "")).toJson().toString(),
                    status = im.core.model.MessageStatus.of(1),
                    localPath = arg2 as String,
                )
            }
            1 -> {
                val newTitle = o as String
                (arg2 as MutableState<Boolean>).value = false
                // Compares the trimmed title, so " Weekly " against "Weekly" triggers no update.
                if (newTitle.trim() != (arg0 as MeetingManager.Ui).meeting.title) {
                    (arg1 as MeetingManager).updateSettings(newTitle.trim())
                }
                Unit
            }
            2 -> {
                val scope = o as LazyListScope
                // Requires a Ready value that holds a list; any other state fails the cast.
                val users = (arg0 as Loadable.Ready<*>).value as List<*>
                val keySource = WeChatLambda(20)
                val size = users.size
                val keys = MediaPickerAlbumItems(keySource, users, 13)
                val contentTypes = AlbumListItems(users, 7)
                val row = `NavHostKt$NavHost$32`(users, arg1 as OrgIndex, arg2 as OrgAdminNav, 9)
                // Emits one item per user, with keys, content types and row content all built over
                // the same list.
                scope.items(
                    size,
                    keys,
                    contentTypes,
                    composableLambdaInstance(-632812321, true, row) as @Composable LazyItemScope.(Int) -> Unit,
                )
                Unit
            }
            3 -> ReportViewModel(arg0 as AccountSession, arg1 as MediaFiles, arg2 as ReportTarget)
            4 -> AccountNavDisposable(arg0 as WebPreviewAsks, arg1 as WebView, arg2 as MutableState<*>, 8)
            5 -> {
                val user = o as User
                val qLower = arg2 as String
                var matches = true
                // An empty query matches everyone. The checks run in this order: a case-sensitive
                // name contains, then pinyin or initials prefixes, then the mapped string ignoring
                // case. For example, "li" against "Li Na" fails the name check but matches the
                // pinyin "lina".
                if (qLower.length != 0 && !user.name.contains(qLower, false)) {
                    val qNoSpaceLower = arg0 as String
                    if (!user.namePinyin.startsWith(qNoSpaceLower, false) &&
                        !user.nameInitials.startsWith(qNoSpaceLower, false)
                    ) {
                        val avatarMap = arg1 as LinkedHashMap<*, *>
                        // A missing map entry counts as an empty string, which never contains the
                        // non-empty query.
                        val mapped = avatarMap[user.userId] as String?
                        if (!(mapped ?: "").contains(qLower, true)) {
                            matches = false
                        }
                    }
                }
                matches
            }
            else -> {
                var account = o as StoredAccount?
                val session = arg0 as StoredSession
                val matched = account?.identity(session.userId)
                val refreshToken = matched?.session?.refreshToken
                // Only replace the session whose refresh token is still the one we started from.
                if (refreshToken == arg2 as String?) {
                    (arg1 as Ref.BooleanRef).element = true
                    account = account!!.withSession(session)
                }
                // When the tokens differ, the account is returned unchanged.
                account
            }
        }
    }
}
