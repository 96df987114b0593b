/*
 * Hosts the call UI in a window that can appear over the lock screen and wake the display, and
 * wires the logged-in account's call manager into CallScreen. Accept intents become timestamps in
 * acceptRequest, which the screen observes, whether they arrive at launch or later through
 * onNewIntent. onStart and onStop keep the static visible flag and the manager's minimized state
 * in step with whether the window is showing.
 */
package im.app.call

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowInsetsControllerCompat
import im.app.AccountSession
import im.app.AppGraph
import im.app.ImApplication
import im.app.ui.components.ToastHost
import im.app.ui.theme.ImTheme
import kotlinx.coroutines.flow.MutableStateFlow

/** Full-screen call window, shown over the lock screen. */
class CallActivity : ComponentActivity() {
    // Accept signal from the notification; holds the elapsedRealtime of the last
    // accept tap, so every tap is a new value.
    val acceptRequest = MutableStateFlow(0L)

    /**
     * Reads the current auth state on every call, so it returns null once the user is no longer
     * logged in.
     */
    fun account(): AccountSession? =
        ((applicationContext as ImApplication).graph.auth.value as? AppGraph.AuthState.LoggedIn)?.account

    fun handle(i: Intent?) {
        if (i?.action == "im.app.call.ACCEPT") acceptRequest.value = SystemClock.elapsedRealtime()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 added activity methods for showing over the lock screen, and older releases need
        // the equivalent window flags instead.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Keep the screen on for the whole call.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Dark system bars with light icons.
        val darkBg = 0xFF141413.toInt()
        window.statusBarColor = darkBg
        window.navigationBarColor = darkBg
        val insets = WindowInsetsControllerCompat(window, window.decorView)
        insets.isAppearanceLightStatusBars = false
        insets.isAppearanceLightNavigationBars = false

        val account = account()
        // With no account or no call state there is nothing to show, so the notification is
        // dismissed and the activity closes before any content is set.
        if (account == null || account.calls.state.value == null) {
            getSystemService(NotificationManager::class.java)?.cancel(62001)
            finish()
            return
        }
        // This runs only after the early exit, so an accept intent is recorded only when a call
        // exists.
        handle(intent)
        setContent {
            ImTheme {
                Box(
                    Modifier.fillMaxSize().background(Color(0xFF141413)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Keyed on the activity so the same lambda survives recomposition; it starts
                    // the app's launcher entry as a new task.
                    val goHome: () -> Unit = remember(this@CallActivity) {
                        { packageManager.getLaunchIntentForPackage(packageName)
                            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let(::startActivity)
                        }
                    }
                    CallScreen(account, acceptRequest, goHome)
                    ToastHost()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onStart() {
        super.onStart()
        visible = true
        // Returning to the foreground always clears minimized, whatever the call phase.
        account()?.calls?._minimized?.value = false
    }
    override fun onStop() {
        visible = false
        // Leaving the screen during an active call minimizes it.
        account()?.calls?.let { it._minimized.value = it.active }
        super.onStop()
    }

    companion object {
        // True while the call screen is started; read from other threads.
        @Volatile @JvmField var visible = false

        /** 打开通话页。 */
        fun open(context: Context) {
            context.startActivity(Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
