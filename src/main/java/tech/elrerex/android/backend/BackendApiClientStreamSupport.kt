/*
 * Streams a support reply as a cold Flow on Dispatchers.IO, trying candidate base URLs in order. A
 * URL that delivers at least one event is remembered for this network and ends the flow. A stream
 * with no events, or a status-0 failure, moves on; HTTP errors stop the flow at once.
 */
package tech.elrerex.android.backend

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import org.json.JSONObject

import tech.elrerex.android.support.SupportSseEvent

internal fun BackendApiClient.streamSupportMessage(
    conversationId: String,
    message: String,
): Flow<SupportSseEvent> = flow {
    val body = JSONObject().put("message", message.trim())
    val fp = networkFingerprintProvider.currentFingerprint()
    val candidates = candidateBaseUrls(fp)

    var lastError: BackendApiException? = null
    for (baseUrl in candidates) {
        try {
            val emitted = openSupportSseStream(
                baseUrl = baseUrl,
                path = "/support/conversations/${conversationId}/messages",
                body = body,
                onEvent = { event -> emit(event) },
            )
            if (emitted) {
                storage.saveLastWorkingBootstrapUrl(fp, baseUrl)
                // Events already emitted stay with the collector; no other URL is tried.
                return@flow
            }
        } catch (e: BackendApiException) {
            lastError = e
            if (e.statusCode != 0) throw e
        }
    }
    throw lastError ?: BackendApiException("Support SSE: all endpoints unreachable", 0)
}.flowOn(Dispatchers.IO)
