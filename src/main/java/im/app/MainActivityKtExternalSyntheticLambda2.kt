/*
 * Bundles several small UI callbacks into one Function0 that runs the branch chosen by caseId,
 * using a captured boolean flag and two captured values cast to the types each branch needs. The
 * flag changes what a branch does: it can skip the work, pick between two actions or choose a
 * permission set. Branches style the system bars, start intents, close sheets, request media
 * permissions, forward values to callbacks or update the migration controller. Each instance
 * always runs the same branch, and a captured value of the wrong type throws ClassCastException
 * when invoked.
 */
@file:Suppress("UNCHECKED_CAST")

package im.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import im.app.media.OpenWithCandidate
import im.app.migrate.MigrateController
import im.app.ui.components.SheetAction
import im.app.ui.components.SheetScope
import im.app.ui.components.Toasts
import im.app.ui.components.start
import im.app.ui.theme.ImColors
import im.core.model.Announcement
import im.core.presentation.AskForm
import im.core.presentation.ProfileField

/** Runs one of several merged no-argument lambdas, chosen by [caseId], over a flag and two captured values. */
class MainActivityKtExternalSyntheticLambda2(
    val flag: Boolean,
    val first: Any?,
    val second: Any?,
    val caseId: Int,
) : Function0<Any?> {

    /**
     * Builds the open-with branch: caseId is fixed at 7, the function goes into first and the
     * candidate into second.
     */
    constructor(function: Function2<*, *, *>, candidate: OpenWithCandidate, flag: Boolean) :
        this(flag, function, candidate, 7)

    override fun invoke(): Any? {
        when (caseId) {
            0 -> {
                // The bars are styled only when the flag is false. Nothing happens when the view's
                // context is not an Activity or has no window.
                if (!flag) {
                    val view = first as View
                    val activity = view.context as? Activity
                    val window = activity?.window
                    if (window != null) {
                        val controller = WindowCompat.getInsetsController(window, view)
                        val colors = second as ImColors
                        window.statusBarColor = colors.surface.toArgb()
                        // A light theme needs dark status and navigation icons so they stay
                        // visible, so the light-bar setting is the opposite of colors.dark.
                        val lightBars = !colors.dark
                        controller.isAppearanceLightStatusBars = lightBars
                        // The navigation bar colour and icon style are set only on API 27 and
                        // above; older devices keep their default navigation bar.
                        if (Build.VERSION.SDK_INT >= 27) {
                            window.navigationBarColor = colors.surface.toArgb()
                            controller.isAppearanceLightNavigationBars = lightBars
                        }
                    }
                }
                return Unit
            }
            1 -> {
                if (!flag) {
                    (first as (Any?) -> Any?)((second as Announcement).announcementId)
                }
                return Unit
            }
            2 -> {
                if (!flag) {
                    val form = second as AskForm
                    (first as (Any?) -> Any?)(form.copy(index = (form.index - 1).coerceAtLeast(0)))
                }
                return Unit
            }
            3 -> {
                val context = first as Context
                val field = second as ProfileField
                if (flag) {
                    // runCatching catches the exception thrown when no app can handle mailto, and
                    // a toast is shown instead of crashing.
                    val result = runCatching {
                        start(context, Intent("android.intent.action.SENDTO", Uri.parse("mailto:" + field.value)))
                    }
                    if (result.exceptionOrNull() != null) {
                        Toasts.show("没有可以发邮件的应用")
                    }
                }
                return Unit
            }
            4 -> {
                val scope = first as SheetScope
                val action = second as SheetAction
                if (flag) {
                    // When the flag is set the sheet is closed, otherwise it is dismissed; the
                    // action's onClick is passed to the scope either way.
                    scope.close(action.onClick)
                } else {
                    scope.dismiss(action.onClick)
                }
                return Unit
            }
            5 -> {
                if (flag) {
                    (second as MutableState<Boolean>).value = true
                } else {
                    (first as () -> Any?)()
                }
                return Unit
            }
            6 -> {
                val sdk = Build.VERSION.SDK_INT
                // On API 34 and above, READ_MEDIA_VISUAL_USER_SELECTED is added so that partial
                // photo access can be granted. On API 33 the media permissions are split by type.
                // Below 33 the single storage permission is used. The flag adds video access on 33
                // and above.
                val permissions = if (sdk >= 34) {
                    if (flag) {
                        arrayOf(
                            "android.permission.READ_MEDIA_IMAGES",
                            "android.permission.READ_MEDIA_VIDEO",
                            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
                        )
                    } else {
                        arrayOf(
                            "android.permission.READ_MEDIA_IMAGES",
                            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
                        )
                    }
                } else if (sdk >= 33) {
                    if (flag) {
                        arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
                    } else {
                        arrayOf("android.permission.READ_MEDIA_IMAGES")
                    }
                } else {
                    arrayOf("android.permission.READ_EXTERNAL_STORAGE")
                }
                AlbumPageAsk(
                    first as MutableState<Boolean>,
                    second as ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
                    permissions,
                )
                return Unit
            }
            7 -> {
                (first as (Any?, Any?) -> Any?)((second as OpenWithCandidate).app.component, flag)
                return Unit
            }
            else -> {
                val controller = first as MigrateController
                if (flag) {
                    // When the flag is set, the state returns to Idle only if no migration is
                    // running, so a migration in progress is never reset. When the flag is not
                    // set, the migration is cancelled.
                    if (!controller.busy) {
                        controller._state.value = MigrateController.State.Idle
                    }
                } else {
                    controller.cancel()
                }
                (second as () -> Any?)()
                return Unit
            }
        }
    }
}

/** Marks the album permission as asked and requests [permissions] through [launcher]. */
private fun AlbumPageAsk(
    asked: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissions: Array<String>,
) {
    asked.value = true
    launcher.launch(permissions)
}
