/*
 * Backend failure with an HTTP status, or 0 for network faults, plus an optional server error
 * code.
 */
package tech.elrerex.android.backend

class BackendApiException(
    message: String,
    val statusCode: Int,
    val errorCode: String? = null,
) : Exception(message)
