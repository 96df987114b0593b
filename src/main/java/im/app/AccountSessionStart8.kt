/*
 * Waits two seconds, picks a push vendor from the device manufacturer or, failing that, the brand,
 * and opens that vendor's channel through the shared VendorPush switch. Only the first call, under
 * the switch's lock and started flag, records a choice.
 */
package im.app

import android.os.Build
import im.app.push.VendorPush
import kotlinx.coroutines.delay

/** Picks the vendor push channel for this device after a short start-up delay and opens it once. */
internal suspend fun AccountSession.start8() {
    delay(2_000)

    val applicationContext = appContext.applicationContext

    val manufacturerRaw = Build.MANUFACTURER
    val brandRaw = Build.BRAND
    val manufacturer = (manufacturerRaw ?: "").trim().lowercase()
    // Honor devices get no vendor channel, and the brand is not consulted for them.
    val vendor =
        if (manufacturer == "honor") {
            null
        } else {
            // The brand is tried only when byName returns null for the manufacturer.
            byName(manufacturer) ?: byName((brandRaw ?: "").trim().lowercase())
        }

    // Only vivo and huawei yield a channel; any other vendor records null.
    val openChoice =
        when (vendor) {
            "vivo" -> "vivo"

            "huawei" -> "huawei"

            else -> null
        }

    val pushSwitch = VendorPush.switch
    val open: (String) -> Unit = { chosen -> VendorPush.registerChannel(applicationContext, chosen) }
    // The switch is started only once; later calls keep the first choice.
    synchronized(pushSwitch) {
        if (!pushSwitch.started) {
            pushSwitch.started = true
            pushSwitch.opened = openChoice
            if (openChoice != null) {
                pushSwitch.serial(Runnable { open(openChoice) })
            }
        }
    }
}

/** The push vendor a manufacturer or brand name belongs to; null for makers without a channel here. */
private fun byName(name: String): String? = when (name) {
    "huawei" -> "huawei"
    "vivo", "iqoo" -> "vivo"
    else -> null
}
