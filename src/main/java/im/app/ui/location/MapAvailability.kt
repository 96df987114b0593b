/*
 * Whether the map can be used now: its tiles, places and search all come over the network, so
 * without a connection the reason is shown instead of an empty map.
 */
package im.app.ui.location

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** 地图不可用的原因（给用户看的），可用时为 null。 */
fun mapUnavailableReason(context: Context): String? {
    val cm = context.getSystemService(ConnectivityManager::class.java) !!
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
    return if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) null else "网络不可用，请稍后再试"
}
