package tech.elrerex.android

import android.widget.Toast
import tech.elrerex.android.backend.BackendDevice

internal suspend fun MainActivity.unlinkDevice(device: BackendDevice) {
    // If revoking fails, bootstrap is skipped; either failure shows a toast with its message or
    // "unknown".
    val result = runCatching {
        backendApiClient.revokeDevice(device.id)
        backendBootstrap = backendApiClient.bootstrap()
    }
    result.onSuccess {
        toast(R.string.devices_unlink_success)
        showDevicesSheet()
    }
    result.onFailure { error ->
        Toast.makeText(
            this,
            getString(R.string.devices_unlink_failed, error.message ?: "unknown"),
            Toast.LENGTH_LONG
        ).show()
    }
}
