/*
 * Defines the action and extra-key strings for commands sent to AndroidSingBoxVpnService, and
 * builds explicit intents that carry them, so the senders and the service share one set of keys.
 */
package tech.elrerex.android.transport.runtime.singbox

import android.content.Context
import android.content.Intent
import tech.elrerex.android.transport.model.AndroidTransportVariant

object AndroidSingBoxVpnServiceContract {
    const val ACTION_START = "tech.elrerex.android.action.SINGBOX_START"
    const val ACTION_STOP = "tech.elrerex.android.action.SINGBOX_STOP"
    const val ACTION_RESTART = "tech.elrerex.android.action.SINGBOX_RESTART"
    const val ACTION_NETWORK_WAITING = "tech.elrerex.android.action.SINGBOX_NETWORK_WAITING"
    const val EXTRA_NETWORK_CHANGED_RESTART = "extra_network_changed_restart"
    const val EXTRA_TRANSPORT = "extra_transport"
    const val EXTRA_CONFIG_PATH = "extra_config_path"
    const val EXTRA_PROFILE_HOST = "extra_profile_host"
    const val EXTRA_RUNTIME_LOG_PATH = "extra_runtime_log_path"

    fun intentFor(
        context: Context,
        action: String,
        transportVariant: AndroidTransportVariant? = null,
        configPath: String? = null,
        profileHost: String? = null,
        runtimeLogPath: String? = null,
        networkChangedRestart: Boolean = false,
    ): Intent {
        return Intent(context, AndroidSingBoxVpnService::class.java).apply {
            this.action = action
            // The transport is stored by its enum constant name, so renaming a constant of
            // AndroidTransportVariant changes the string that is sent.
            transportVariant?.let { putExtra(EXTRA_TRANSPORT, it.name) }
            // A null argument adds no extra at all rather than a null value.
            configPath?.let { putExtra(EXTRA_CONFIG_PATH, it) }
            profileHost?.let { putExtra(EXTRA_PROFILE_HOST, it) }
            runtimeLogPath?.let { putExtra(EXTRA_RUNTIME_LOG_PATH, it) }
            // The flag is added only when true, so an intent built with false carries no such
            // extra.
            if (networkChangedRestart) putExtra(EXTRA_NETWORK_CHANGED_RESTART, true)
        }
    }
}
