/*
 * Holds two Compose states and two functions and drives them from one suspend run(): block runs
 * first, errorText only when block throws, and busy is reset last in every case.
 */
package im.app.ui.profile

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Runs [block], turning an [Exception] into a message in [error] through [errorText] and always
 * clearing [busy] when done; cancellation is rethrown.
 */
public class ProfileScreenRun2(
    public val busy: MutableState<Boolean>,
    public val error: MutableState<String?>,
    public val errorText: (Exception) -> String,
    public val block: suspend () -> Unit,
) {
    suspend fun run() {
        try {
            block()
        } catch (e: CancellationException) {
            // On cancellation no message is written, but finally still clears busy before the
            // exception leaves run.
            throw e
        } catch (e: Exception) {
            error.value = errorText(e)
        } finally {
            busy.value = false
        }
    }
}
