/*
 * Reads the active network's capabilities once through ConnectivityManager and turns them into a
 * snapshot of transport kind and metering. Any missing piece along the way, whether the service,
 * an active network or its capabilities, yields the UNKNOWN snapshot instead of an error.
 */
package tech.elrerex.android.transport.runtime.singbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object AndroidNetworkConditionProbe {

    fun probe(context: Context): AndroidNetworkConditionSnapshot {
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return AndroidNetworkConditionSnapshot.UNKNOWN
        val activeNetwork = cm.activeNetwork
            ?: return AndroidNetworkConditionSnapshot.UNKNOWN
        val caps = cm.getNetworkCapabilities(activeNetwork)
            ?: return AndroidNetworkConditionSnapshot.UNKNOWN

        // Order sets priority when a network reports several transports: Wi-Fi wins over cellular,
        // cellular over Ethernet, and anything else is OTHER.
        val networkClass = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> AndroidNetworkConditionSnapshot.NetworkClass.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> AndroidNetworkConditionSnapshot.NetworkClass.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> AndroidNetworkConditionSnapshot.NetworkClass.ETHERNET
            else -> AndroidNetworkConditionSnapshot.NetworkClass.OTHER
        }
        // Metered means the not-metered capability is absent, so a link that does not declare
        // itself unmetered counts as metered.
        val isMetered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)

        return AndroidNetworkConditionSnapshot(
            networkClass = networkClass,
            isMetered = isMetered,
        )
    }
}
