/*
 * Hosts the full-screen meeting for the signed-in account, reading that account from the
 * application graph's auth state. onCreate configures the window and then renders MeetingScreen,
 * or finishes at once when no meeting state exists. onStart and onStop keep the shared `visible`
 * flag and the meeting manager's minimized flag in step with whether this screen is showing. The
 * close, minimize and open-user callbacks passed to MeetingScreen all act on this activity.
 */
package im.app.meeting

import android.content.Context
import android.content.Intent

import android.app.NotificationManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.app.MainActivity
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import im.app.ui.theme.ImTheme

/**
 * Full-screen meeting UI, shown above the lock screen with the screen kept on.
 * Finishes right away when the signed-in account has no meeting.
 */
class MeetingActivity : ComponentActivity() {

    /**
     * Returns null when auth is not LoggedIn, and callers treat that the same as having no
     * meeting.
     */
    private fun currentAccount(): AccountSession? =
        (applicationContext as ImApplication).graph.auth.value.let { (it as? AppGraph.AuthState.LoggedIn)?.account }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show above the lock screen and turn the screen on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            // From O_MR1 the activity methods replace the window flags that the branch below sets
            // on older releases.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // This flag applies on every release, so the screen stays on for as long as the window is
        // shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The same color value is used for both system bars and for the content background below,
        // and light bar icons are turned off to match.
        window.statusBarColor = 0xFF141413.toInt()
        window.navigationBarColor = 0xFF141413.toInt()
        val controller = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The account is read once here and passed to MeetingScreen, so later sign-in changes do
        // not swap it.
        val account = currentAccount()
        if (account == null || account.meetings.state.value == null) {
            // No active meeting. If no call is active either, cancel the
            // notification before bailing.
            if (account != null && account.calls.state.value == null) {
                // A failure while cancelling the notification is absorbed, so finish still runs.
                runCatching {
                    val nm = getSystemService(NotificationManager::class.java)
                    nm?.cancel(62002)
                }
            }
            finish()
            return
        }

        setContent {
            ImTheme {
                Box(modifier = Modifier.fillMaxSize().background(Color(0xFF141413), RectangleShape)) {
                    // Scoped to `this@MeetingActivity` (not the inner content
                    // lambda's `this`) so startActivity / finish resolve to the
                    // Activity.
                    val activityContext = this@MeetingActivity
                    // remember keyed on the activity keeps the same lambda across recompositions
                    // instead of creating a new one each time.
                    val onClose = remember(activityContext) { { activityContext.finish() } }
                    // A minimized meeting lets the screen follow the user's rotation setting, and
                    // a full-size meeting is locked to portrait again.
                    val onMinimize = remember(activityContext) { { minimized: Boolean ->
                        activityContext.requestedOrientation = if (minimized)
                            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                        else
                            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } }
                    val openUser = remember(activityContext) {
                        { userId: Long ->
                            val app = activityContext.applicationContext as ImApplication
                            // The user id is stored on the application before MainActivity is
                            // brought forward, so that activity can read it after it starts.
                            app.pendingOpenUser.value = userId
                            runCatching {
                                activityContext.startActivity(
                                    android.content.Intent(activityContext, MainActivity::class.java)
                                        .addFlags(
                                            android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                                                android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                        )
                                )
                            }
                            // This activity finishes even if startActivity threw, because the
                            // failure is swallowed above.
                            activityContext.finish()
                        }
                    }
                    MeetingScreen(account, onClose, onMinimize, openUser)
                    im.app.ui.components.ToastHost()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        visible = true
        // Becoming visible always clears the minimized flag.
        currentAccount()?.meetings?.let { mgr -> mgr._minimized.value = false }
    }

    /**
     * visible is cleared before super.onStop runs.
     */
    override fun onStop() {
        visible = false
        // A configuration change such as rotation also stops the activity, and this check keeps it
        // from marking the meeting minimized.
        if (!isChangingConfigurations) {
            // Leaving the screen minimizes the meeting while it is active.
            currentAccount()?.meetings?.let { mgr ->
                mgr._minimized.value = mgr.active
            }
        }
        super.onStop()
    }

    companion object {
        /** True while the meeting activity is started. */
        @Volatile var visible: Boolean = false

        /** 打开会议页。 */
        fun open(context: Context) {
            context.startActivity(Intent(context, MeetingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/*
 * Gesture handling for a zoomable view: a double tap resets scale and offsets, and a single tap
 * calls onTap.
 */
internal suspend fun PointerInputScope.detectZoomTap(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    onTap: () -> Unit
) {
    // With onDoubleTap set, single taps are reported only after the double-tap timeout has passed.
    detectTapGestures(
        onDoubleTap = { resetZoom(scale, offsetX, offsetY) },
        onTap = { onTap() }
    )
}

/** Puts a zoomed view back to scale 1 and no offset. */
private fun resetZoom(scale: MutableFloatState, offsetX: MutableFloatState, offsetY: MutableFloatState) {
    scale.floatValue = 1f
    offsetX.floatValue = 0f
    offsetY.floatValue = 0f
}
