/*
 * Holds the arguments of one of six composables and passes them back to that composable, in its
 * own parameter order, when invoked with a Composer. Each constructor fixes classId to match the
 * types it takes. The exception is the seven-argument constructor, which takes classId from its
 * caller and serves branches 0 and 1. The shared fields subject, argument and payload are cast
 * back in invoke, so a classId that does not match the stored values fails there with a
 * ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.media

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession
import im.app.ui.theme.Im
import im.core.model.Announcement
import im.core.presentation.AdminRoleForm
import im.core.presentation.AlbumImage
import im.core.presentation.DownloadRecord
import im.data.network.FeedbackDto
import im.core.sync.VideoPage
import kotlin.io.MemberGrid
import kotlin.math.AnnouncementDetail
import im.app.ui.me.feedback.FeedbackListScreen
import kotlin.uuid.DownloadRow

// Calls the composable chosen by classId again with the captured arguments.
class PickPreviewKtExternalSyntheticLambda6 : (Composer, Int) -> Unit {
    val classId: Int
    /**
     * This is the main model, passed first: an AlbumImage, Announcement, List, DownloadRecord,
     * AccountSession or AdminRoleForm, depending on classId.
     */
    val subject: Any?
    val onAction: () -> Unit
    /**
     * Holds a one-argument callback in most branches, but a String in branch 3.
     */
    val argument: Any?
    val flag: Boolean
    /**
     * Holds a function, a Map or a String, depending on classId. Branch 0 casts it to a
     * one-argument function and branch 1 to a two-argument one.
     */
    val payload: Any?

    constructor(
        session: AccountSession,
        onAction: () -> Unit,
        callback: Function1<*, *>,
        flag: Boolean,
        secondAction: () -> Unit,
        changed: Int,
    ) {
        // The session constructor stores its second action in payload. Branch 4 later casts it
        // back to a no-argument function.
        this.classId = 4
        this.subject = session
        this.onAction = onAction
        this.argument = callback
        this.flag = flag
        this.payload = secondAction
    }

    constructor(
        form: AdminRoleForm,
        flag: Boolean,
        text: String,
        callback: Function1<*, *>,
        onAction: () -> Unit,
        changed: Int,
    ) {
        this.classId = 5
        this.subject = form
        this.flag = flag
        this.payload = text
        this.argument = callback
        this.onAction = onAction
    }

    constructor(
        record: DownloadRecord,
        text: String,
        flag: Boolean,
        onAction: () -> Unit,
        secondAction: () -> Unit,
        changed: Int,
    ) {
        this.classId = 3
        this.subject = record
        this.argument = text
        this.flag = flag
        this.onAction = onAction
        this.payload = secondAction
    }

    constructor(
        subject: Any?,
        flag: Boolean,
        onAction: () -> Unit,
        callback: Function1<*, *>,
        function: Function<*>,
        changed: Int,
        classId: Int,
    ) {
        // Serves branches 0 and 1, so the caller's classId must agree with whether subject is an
        // AlbumImage or an Announcement.
        this.classId = classId
        this.subject = subject
        this.flag = flag
        this.onAction = onAction
        this.argument = callback
        this.payload = function
    }

    constructor(
        list: List<*>,
        map: Map<*, *>,
        flag: Boolean,
        callback: Function1<*, *>,
        onAction: () -> Unit,
        changed: Int,
    ) {
        this.classId = 2
        this.subject = list
        this.payload = map
        this.flag = flag
        this.argument = callback
        this.onAction = onAction
    }

    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> VideoPage(
                subject as AlbumImage,
                flag,
                onAction,
                argument as (Any?) -> Unit,
                payload as (Any?) -> Unit,
                composer,
                updateChangedFlags(28033),
            )
            1 -> AnnouncementDetail(
                subject as Announcement,
                flag,
                onAction,
                argument as (Any?) -> Unit,
                payload as (Any?, Any?) -> Unit,
                composer,
                updateChangedFlags(1),
            )
            // MemberGrid takes the map second, although it is stored in payload, and takes
            // onAction last.
            2 -> MemberGrid(
                subject as List<*>,
                payload as Map<*, *>,
                flag,
                argument as (Any?) -> Unit,
                onAction,
                composer,
                updateChangedFlags(1),
            )
            // In this branch argument holds the text and payload holds the second action. This is
            // the opposite of the branches that keep a callback in argument.
            3 -> DownloadRow(
                subject as DownloadRecord,
                argument as String,
                flag,
                onAction,
                payload as () -> Unit,
                composer,
                updateChangedFlags(1),
            )
            4 -> FeedbackListScreen(
                subject as AccountSession,
                onAction,
                argument as (FeedbackDto) -> Unit,
                flag,
                payload as () -> Unit,
                composer as androidx.compose.runtime.ComposerImpl,
                updateChangedFlags(1),
            )
            else -> Im.AdminRoleBody(
                subject as AdminRoleForm,
                flag,
                payload as String,
                argument as (Any?) -> Unit,
                onAction,
                composer,
                updateChangedFlags(1),
            )
        }
    }
}
