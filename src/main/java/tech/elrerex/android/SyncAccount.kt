/*
 * Refreshes the backend bootstrap off the caller's path, then shows a toast and redraws the
 * summary.
 */
package tech.elrerex.android

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal fun MainActivity.syncAccount() {
        lifecycleScope.launch {
        // A throw anywhere in this block shows the failure toast, and a failed bootstrap leaves
        // backendBootstrap unchanged.
        runCatching {
            backendBootstrap = backendApiClient.bootstrap()
            toast(R.string.account_sync_success)
            renderSummary()
        }.onFailure { error ->
                Toast.makeText(this@syncAccount, getString(R.string.account_sync_failed, error.message ?: "unknown error"), Toast.LENGTH_LONG).show()
            }
        }
    }
