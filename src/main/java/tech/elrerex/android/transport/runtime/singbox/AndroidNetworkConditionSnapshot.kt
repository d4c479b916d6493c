/*
 * Immutable snapshot of the active network's kind and metering; UNKNOWN (OTHER, not metered) is
 * what the probe returns when no network can be read.
 */
package tech.elrerex.android.transport.runtime.singbox

data class AndroidNetworkConditionSnapshot(
    val networkClass: NetworkClass,
    val isMetered: Boolean,
) {
    enum class NetworkClass {
        WIFI,
        CELLULAR,
        ETHERNET,
        OTHER,
    }

    companion object {
        val UNKNOWN = AndroidNetworkConditionSnapshot(
            networkClass = NetworkClass.OTHER,
            isMetered = false,
        )
    }
}
