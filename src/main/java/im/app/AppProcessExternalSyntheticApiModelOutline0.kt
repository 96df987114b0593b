/*
 * Static helpers that each forward their arguments to a single platform call, for building
 * biometric prompts and for controlling ringtone playback.
 */
package im.app

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.media.Ringtone

import java.security.Signature

object AppProcessPlatformApiCalls {
    @JvmStatic
    fun newBiometricPromptBuilder(
        ctx: Context,
    ): BiometricPrompt.Builder {
        return BiometricPrompt.Builder(ctx)
    }

    @JvmStatic
    fun newCryptoObject(
        signature: Signature,
    ): BiometricPrompt.CryptoObject {
        // The given Signature becomes the crypto operation that the biometric prompt
        // authenticates.
        return BiometricPrompt.CryptoObject(signature)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun setSubtitle(
        builder: BiometricPrompt.Builder,
        subtitle: CharSequence,
    ) {
        // The passed builder is changed in place, and nothing is returned to chain on.
        builder.setSubtitle(subtitle)
    }

    @JvmStatic
    fun setLooping(
        ringtone: Ringtone,
    ) {
        // Looping is always turned on, because this helper has no parameter to disable it.
        ringtone.setLooping(true)
    }
}
