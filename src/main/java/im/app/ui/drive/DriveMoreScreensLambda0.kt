/*
 * Works as a composable body called with a Composer and an int: classId picks the screen, 0
 * drawing GrantRow from three strings and any other value drawing Im.LocationPickerScreen. Each
 * constructor fixes classId and stores its arguments in the shared first, second and third fields,
 * and invoke casts them back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package im.app.ui.drive

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.ui.location.LocationPickerScreen
import im.core.presentation.Place

internal class DriveMoreScreensLambda0(
    private val classId: Int,
    private val count: Int,
    private val id: Long,
    private val first: Any,
    private val second: Any,
    private val third: Any,
    private val onClick: () -> Unit,
    private val extra: Int,
) : (Any?, Any?) -> Any? {
    /**
     * Sets classId 1: first holds the session, second the media files and third the function,
     * while count becomes the changed flags and extra is passed on as is.
     */
    constructor(
        session: AccountSession,
        id: Long,
        files: MediaFiles,
        onClick: () -> Unit,
        function: kotlin.jvm.functions.Function1<*, *>,
        count: Int,
        extra: Int,
    ) : this(1, count, id, session, files, function, onClick, extra)

    /**
     * Sets classId 0, with the three strings kept in order and the function stored as onClick.
     */
    constructor(
        count: Int,
        id: Long,
        first: String,
        second: String,
        third: String,
        function: () -> Unit,
        extra: Int,
    ) : this(0, count, id, first, second, third, function, extra)

    override fun invoke(a1: Any?, a2: Any?): Any? {
        val composer = a1 as Composer
        a2 as Int
        return when (classId) {
            0 -> {
                // The changed value always has bit 0 set: an extra of 6 gives 7.
                (::GrantRow as (Int, Long, String, String?, String, (() -> Unit)?, Composer, Int) -> Unit)(
                    count,
                    id,
                    first as String,
                    second as String,
                    third as String,
                    onClick,
                    composer,
                    updateChangedFlags(1 or extra),
                )
                Unit
            }

            else -> {
                // Here count supplies the changed flags and extra is not needed (the pick callback is always passed), which is
                // the reverse of the roles in the GrantRow branch.
                (@androidx.compose.runtime.Composable { LocationPickerScreen(first as AccountSession,
                    id,
                    second as MediaFiles,
                    onClick,
                    third as (Place) -> Unit) } as (androidx.compose.runtime.Composer, Int) -> Unit)(composer, updateChangedFlags(1 or count))
                Unit
            }
        }
    }
}
