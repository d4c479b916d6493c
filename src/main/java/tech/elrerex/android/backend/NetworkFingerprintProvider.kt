/*
 * Derives a short text label for the currently active network from Android's connectivity service.
 * currentFingerprint checks Wi-Fi, then cellular, then Ethernet, and appends the default-route
 * gateway address, the operator code or the interface name when one is available. A missing
 * connectivity service, active network or capabilities object returns the default value.
 */
package tech.elrerex.android.backend

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

/** Coarse identity of the active network route (Wi-Fi gateway, cell operator or Ethernet interface). */
class NetworkFingerprintProvider(private val appContext: Context) {

    fun currentFingerprint(): String {
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
            ?: return DEFAULT_FINGERPRINT
        val activeNetwork = connectivity.activeNetwork ?: return DEFAULT_FINGERPRINT
        val capabilities = connectivity.getNetworkCapabilities(activeNetwork) ?: return DEFAULT_FINGERPRINT

        // The checks run in order, so a network that reports several transports takes the first
        // match; Wi-Fi wins over cellular.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                val gateway = connectivity.getLinkProperties(activeNetwork)
                    ?.routes
                    ?.firstOrNull { it.isDefaultRoute }
                    ?.gateway
                    ?.hostAddress
                    .orEmpty()
                if (gateway.isBlank()) "wifi" else "wifi:$gateway"
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                val operator = appContext.getSystemService(TelephonyManager::class.java)
                    ?.networkOperator
                    .orEmpty()
                    .trim()
                if (operator.isBlank()) "cell" else "cell:$operator"
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                val iface = connectivity.getLinkProperties(activeNetwork)
                    ?.interfaceName
                    .orEmpty()
                if (iface.isBlank()) "eth" else "eth:$iface"
            }
            else -> DEFAULT_FINGERPRINT
        }
    }

    companion object {
        const val DEFAULT_FINGERPRINT = "unknown"
    }
}
