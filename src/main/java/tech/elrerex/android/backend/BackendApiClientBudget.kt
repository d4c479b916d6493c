/*
 * Timeout and retry constants for backend requests; BackendApiClient reads
 * PROFILE_TOTAL_TIMEOUT_MS and PROFILE_READ_TIMEOUT_MS from here for profile issuance.
 */
package tech.elrerex.android.backend

/**
 * Timeouts and retry budgets for backend requests.
 */
object BackendApiClientBudget {
    const val CONNECT_TIMEOUT_MS = 5_000
    const val READ_TIMEOUT_MS = 30_000
    const val PROFILE_READ_TIMEOUT_MS = 8_000
    const val DIAGNOSTIC_TOTAL_TIMEOUT_MS = 5_000L
    const val PROFILE_TOTAL_TIMEOUT_MS = 20_000L
    const val SSE_READ_TIMEOUT_MS = 60_000

    const val TRANSIENT_NETWORK_RETRY_ATTEMPTS = 4
    const val TRANSIENT_NETWORK_RETRY_BASE_DELAY_MS = 500L
    const val TRANSIENT_NETWORK_RETRY_MAX_DELAY_MS = 10_000L
}
