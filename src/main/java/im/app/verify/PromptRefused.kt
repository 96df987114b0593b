/*
 * Shows a system biometric or device-credential prompt bound to a Signature and suspends until it
 * ends. Success resumes with null, leaving the Signature authorized for the caller's signing; an
 * error resumes with a VerifySign outcome. Coroutine cancellation cancels the prompt through a
 * CancellationSignal.
 */
package im.app.verify

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal

import im.core.model.ImLog
import im.core.presentation.VerifySign

import java.security.Signature

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun AndroidVerifyDevice.promptRefused(
    title: String,
    signature: Signature,
    subtitle: String,
): VerifySign? =
    suspendCancellableCoroutine { continuation ->
      val signal = CancellationSignal()
      // Cancelling the caller's coroutine dismisses the prompt.
      continuation.invokeOnCancellation { signal.cancel() }
      val prompt =
          BiometricPrompt.Builder(context)
              .setTitle(title)
              .apply { if (subtitle.isNotEmpty()) setSubtitle(subtitle) }
              .setAllowedAuthenticators(
                  BiometricManager.Authenticators.BIOMETRIC_STRONG or
                      BiometricManager.Authenticators.DEVICE_CREDENTIAL
              )
              .build()
      // Wrapping the signature in a CryptoObject ties the authentication to that key's use.
      prompt.authenticate(
          BiometricPrompt.CryptoObject(signature),
          signal,
          context.mainExecutor,
          object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(code: Int, message: CharSequence) {
              ImLog.sink.log('I', "Verify", "biometric prompt error $code", null)
              // Guards against resuming twice, for example after cancellation already ended the
              // coroutine.
              if (continuation.isActive) {
                continuation.resume(
                    when (code) {
                      // Timeouts and cancellations, including the user's, map to Cancelled,
                      // lockouts to LockedOut, any other code to Failed.
                      BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT,
                      BiometricPrompt.BIOMETRIC_ERROR_CANCELED -> VerifySign.Cancelled
                      BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
                      BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT -> VerifySign.LockedOut
                      BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> VerifySign.Cancelled
                      else -> VerifySign.Failed
                    }
                )
              }
            }

            // Null signals that authentication passed.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
              if (continuation.isActive) continuation.resume(null)
            }
          },
      )
    }
