/*
 * Opens the QR login screen for a pushed request, first clearing the account's pending request if
 * it carries the same code.
 */
package im.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import im.core.presentation.CardUi.enc
import im.data.network.QrLoginPending

fun navigateToQrLogin(
    account: AccountSession,
    nav: NavHostController,
    qrRequest: MutableState<QrLoginPending?>,
) {
    val r = qrRequest.value ?: return
    val request = account.pcLogin._request
    if (request.value?.code == r.code) request.value = null
    // Empty device fields are dropped; the rest become encoded query pairs such as "&os=14".
    val extra = listOf(
        "model" to r.deviceModel,
        "os" to r.osVersion,
        "ver" to r.appVersion,
    ).filter { it.second.isNotEmpty() }.joinToString("") { "&${it.first}=${enc(it.second)}" }
    nav.navigate("qr-login/${r.code}?pushed=true$extra")
}
