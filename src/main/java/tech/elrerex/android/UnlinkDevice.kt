package tech.elrerex.android

import android.widget.Toast
import tech.elrerex.android.backend.BackendDevice

internal suspend fun MainActivity.unlinkDevice(device: BackendDevice) {
    // A failed revoke shows a toast with its message or "unknown". Once revoked, a failed
    // bootstrap refresh keeps the held bootstrap without the device, so the sheet is still current.
    val result = runCatching {
        backendApiClient.revokeDevice(device.id)
    }
    result.onSuccess {
        backendBootstrap = runCatching { backendApiClient.bootstrap() }
            .getOrElse { backendBootstrap?.run { copy(devices = devices - device) } }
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
