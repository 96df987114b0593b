/*
 * Works as a composable body that shares its fields between two screens, with classId 0 rendering
 * DrivePicker and any other value rendering FileStatusPage. Each constructor fixes classId and
 * stores its own types in subject and extra as Any, so what those fields mean depends on classId,
 * and invoke casts them back. The composer comes from the first argument, and body, onDone and
 * flag go to either screen unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.drive

import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession
import im.app.ui.media.FileStatusPage
import im.core.protocol.FileContent

internal class DriveMoreScreensLambda39(
    private val classId: Int,
    private val subject: Any,
    private val flag: Boolean,
    private val title: String,
    private val extra: Any,
    private val onDone: () -> Unit,
    private val body: ComposableLambdaImpl,
    private val changed: Int,
    private val extraFlags: Int,
) : (Any?, Any?) -> Any? {
    /**
     * With classId 0, subject holds the session and extra holds the selection list.
     */
    constructor(
        session: AccountSession,
        flag: Boolean,
        title: String,
        extra: SnapshotStateList<*>,
        onDone: () -> Unit,
        body: ComposableLambdaImpl,
        changed: Int,
        extraFlags: Int,
    ) : this(0, session, flag, title, extra, onDone, body, changed, extraFlags)

    /**
     * With classId 1, subject holds the FileContent and extra holds a String. flag comes after
     * extra in this parameter list but still lands in the same field.
     */
    constructor(
        subject: FileContent,
        title: String,
        extra: String,
        flag: Boolean,
        onDone: () -> Unit,
        body: ComposableLambdaImpl,
        changed: Int,
        extraFlags: Int,
    ) : this(1, subject, flag, title, extra, onDone, body, changed, extraFlags)

    override fun invoke(a1: Any?, a2: Any?): Any? {
        val composer = a1 as Composer
        a2 as Int
        return when (classId) {
            0 -> {
                // changed always gains bit 0, so a changed of 4 becomes 5; DrivePicker has no
                // default arguments, so extraFlags is not passed.
                (::DrivePicker as (AccountSession, Boolean, String, SnapshotStateList<*>, () -> Unit, Any?, Composer, Int) -> Unit)(
                    subject as AccountSession,
                    flag,
                    title,
                    extra as SnapshotStateList<*>,
                    onDone,
                    body,
                    composer,
                    updateChangedFlags(1 or changed),
                )
                Unit
            }

            else -> {
                // The arguments follow FileStatusPage's own order, with flag placed after the
                // text; every argument is passed, so extraFlags (its defaults mask) is not needed.
                (@androidx.compose.runtime.Composable { FileStatusPage(subject as FileContent,
                    title,
                    extra as String,
                    flag,
                    onDone) { body.invoke(this, currentComposer, 0) } } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(1 or changed))
                Unit
            }
        }
    }
}
