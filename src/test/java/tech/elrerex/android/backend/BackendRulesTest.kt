/*
 * Drives BackendApiClient against scripted LocalHttp servers. Each request calls the lambda and
 * gets its answer; these tests use a null answer as a failed connection. withBaseUrl points the
 * client at the server only for its block. The server's requests list records every call, so
 * counts show whether the client retried or failed over. The backend at StandIn.baseUrl serves as
 * a working pool endpoint.
 */
package tech.elrerex.android.backend

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.elrerex.android.backend.LocalHttp.Companion.response
import tech.elrerex.android.backend.LocalHttp.Companion.withBaseUrl
import tech.elrerex.android.support.SupportSseEvent
import tech.elrerex.android.testing.StandIn

/** Error envelope, failover, retry, SSE parsing and diagnostics delivery rules of BackendApiClient. */
@RunWith(RobolectricTestRunner::class)
class BackendRulesTest {
    private val backend = ElreRexBackendContainer.create(RuntimeEnvironment.getApplication())
    private val client = backend.apiClient

    private fun failure(block: suspend () -> Unit): BackendApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as BackendApiException

    /**
     * Polls every 20 ms for up to 5 s and returns silently on timeout, leaving the assertions that
     * follow to report it.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun errorEnvelopeGivesMessageStatusAndCodeWithoutRetryOrFailover() {
        // Answers are used in order, one per request. A retry would shift them, and a fifth
        // request would fail removeFirst.
        val answers = ArrayDeque(
            listOf(
                response(404, """{"ok":false,"error":{"code":"DEVICE_NOT_FOUND","message":"No such device"}}"""),
                response(200, """{"ok":false,"error":"Refused"}"""),
                response(500, """{"code":"TOP","error":{"code":"NESTED"}}"""),
                response(502, ""),
            ),
        )
        LocalHttp { answers.removeFirst() }.use { server ->
            // A reachable primary that answers with an error must not fail over to the pool.
            backend.storage.saveBootstrapPool(
                backend.networkFingerprintProvider.currentFingerprint(),
                BootstrapPool("r", listOf(BootstrapEndpoint(StandIn.baseUrl, "standin", 100))),
            )
            withBaseUrl(server.baseUrl) {
                val notFound = failure { client.revokeDevice("d1") }
                // The message and code come from the nested error object.
                assertEquals(listOf("No such device", 404, "DEVICE_NOT_FOUND"), listOf(notFound.message, notFound.statusCode, notFound.errorCode))
                val refused = failure { client.fetchRegions() }
                // ok:false fails the call even with status 200, and a string error becomes the
                // message.
                assertEquals(listOf("Refused", 200), listOf(refused.message, refused.statusCode))
                val nested = failure { client.revokeDevice("d1") }
                // With no nested message, the nested code becomes the message and the top-level
                // code becomes errorCode.
                assertEquals(listOf("NESTED", 500, "TOP"), listOf(nested.message, nested.statusCode, nested.errorCode))
                // An empty body gives the generic status message.
                assertEquals("Request failed with status 502", failure { client.fetchRegions() }.message)
                // Four answers and four requests: no retry happened, and no call went to the pool
                // endpoint saved above.
                assertEquals(4, server.requests.size)
                assertEquals("/app/me/devices/d1/revoke", server.requests[0].path)
            }
        }
    }

    @Test
    fun networkFailureFailsOverToPoolAndRemembersWorkingUrl() {
        val fingerprint = backend.networkFingerprintProvider.currentFingerprint()
        backend.storage.saveBootstrapPool(
            fingerprint,
            BootstrapPool("r", listOf(BootstrapEndpoint(StandIn.baseUrl, "standin", 100))),
        )
        // Binding port 0 and then closing the socket gives a local address with no listener, so
        // the first request fails to connect.
        val dead = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        withBaseUrl(dead) {
            assertTrue(runBlocking { client.fetchRegions() }.isNotEmpty())
        }
        // The working endpoint is remembered per network fingerprint, without a trailing slash.
        assertEquals(StandIn.baseUrl.trimEnd('/'), backend.storage.getLastWorkingBootstrapUrl(fingerprint))
    }

    @Test
    fun transientNetworkFailureIsRetried() {
        var calls = 0
        // The first two requests get no answer and the third gets the region list, so the call
        // succeeds only through retries.
        LocalHttp { if (++calls <= 2) null else response(200, """{"items":[{"code":"NL"}]}""") }.use { server ->
            val regions = withBaseUrl(server.baseUrl) { runBlocking { client.fetchRegions() } }
            assertEquals(listOf("NL"), regions.map { it.code })
            assertTrue(server.requests.size >= 3)
        }
    }

    @Test
    fun profileIssueMakesTwoAttemptsOnNetworkFailure() {
        LocalHttp { null }.use { server ->
            withBaseUrl(server.baseUrl) {
                failure { client.revokeDevice("d1") }
                // perAttempt counts the requests of one ordinary call, its internal retries
                // included.
                val perAttempt = server.requests.size
                val error = failure { client.issueProfile("VLESS_REALITY") }
                assertEquals(0, error.statusCode)
                // revokeDevice made perAttempt requests and issueProfile made two full attempts.
                // With perAttempt 3 the total is 3 + 6 = 9. A network failure reports status 0.
                assertEquals(3 * perAttempt, server.requests.size)
            }
        }
    }

    @Test
    fun sseEventsAreDispatchedOnBlankLinesUntilDone() {
        // The comment line and the unnamed event are skipped, and the two data lines of the second
        // delta are joined before parsing. The unknown event is dropped, done carries
        // toolCallCount 2, and nothing after done is emitted.
        val stream = listOf(
            ": heartbeat", "event: delta", "data: {\"text\":\"Hel\"}", "",
            "data: {\"text\":\"no event name\"}", "",
            "event: delta", "data: {\"text\":", "data: \"lo\"}", "",
            "event: unknown", "data: {}", "",
            "event: done", "data: {\"toolCallCount\":2}", "",
            "event: delta", "data: {\"text\":\"after done\"}", "", "",
        ).joinToString("\n")
        LocalHttp { response(200, stream, "text/event-stream") }.use { server ->
            val events = withBaseUrl(server.baseUrl) { runBlocking { client.streamSupportMessage("c1", " hi ").toList() } }
            assertEquals(listOf(SupportSseEvent.Delta("Hel"), SupportSseEvent.Delta("lo"), SupportSseEvent.Done(2)), events)
            assertEquals("/support/conversations/c1/messages", server.requests.single().path)
            // The message is sent trimmed, in a JSON body field named message.
            assertEquals("hi", JSONObject(server.requests.single().body).getString("message"))
        }
    }

    @Test
    fun sseErrorEndsStreamAndHttpErrorIsThrown() {
        val answers = ArrayDeque(
            listOf(
                response(200, "event: error\ndata: {\"message\":\"\"}\n\nevent: delta\ndata: {\"text\":\"x\"}\n\n", "text/event-stream"),
                response(503, "busy"),
            ),
        )
        LocalHttp { answers.removeFirst() }.use { server ->
            withBaseUrl(server.baseUrl) {
                // An error event with an empty message yields Error("stream_error") and ends the
                // stream, so the delta after it is never emitted.
                assertEquals(listOf(SupportSseEvent.Error("stream_error")), runBlocking { client.streamSupportMessage("c1", "hi").toList() })
                val error = failure { client.streamSupportMessage("c1", "hi").toList() }
                // A non-200 answer throws instead, with the body as the message and the HTTP
                // status as statusCode.
                assertEquals(listOf("busy", 503), listOf(error.message, error.statusCode))
            }
        }
    }

    @Test
    fun diagnosticsAreSentOnlyWithTelemetryOnAndUnderTheEnqueuingSession() {
        // The latch holds the server's handler for "first", so later events queue behind it while
        // the session and the telemetry setting change.
        val release = java.util.concurrent.CountDownLatch(1)
        LocalHttp {
            if (it.path == "/diagnostics/event" && JSONObject(it.body).getString("eventType") == "first") release.await()
            response(200, "{}")
        }.use { server ->
            backend.storage.saveSelectedDeviceId("dev-1")
            backend.storage.saveSession(BackendSession("token-a"))
            withBaseUrl(server.baseUrl) {
                runBlocking {
                    // occurredAtEpochMs 0 is sent as the ISO-8601 occurredAt string for the epoch,
                    // and deviceId comes from the selected device saved above.
                    client.postDiagnosticEvent("first", "E1", mapOf("occurredAtEpochMs" to 0L))
                    // Wait until "first" passed its delivery checks and is held by the server.
                    waitFor { server.requests.isNotEmpty() }
                    // Queued under token-a, delivered after the session changed: dropped.
                    client.postDiagnosticEvent("stale")
                    backend.storage.saveSession(BackendSession("token-b"))
                    backend.storage.saveDiagnosticsTelemetryEnabled(false)
                    // Posted while telemetry is off, so it is never sent.
                    client.postDiagnosticEvent("opted-out")
                    backend.storage.saveDiagnosticsTelemetryEnabled(true)
                    client.postDiagnosticEvent("current")
                    release.countDown()
                }
                waitFor { server.requests.size >= 2 }
                // Extra wait, so that a late "stale" or "opted-out" request would be recorded
                // before the list is checked.
                Thread.sleep(300)
            }
            val sent = server.requests.map { JSONObject(it.body) }
            assertEquals(listOf("first", "current"), sent.map { it.getString("eventType") })
            assertEquals(listOf("dev-1", "E1", "1970-01-01T00:00:00Z"), listOf("deviceId", "errorCode", "occurredAt").map { sent[0].getString(it) })
            // "current" carries the session that was active when it was posted.
            assertEquals("Bearer token-b", server.requests[1].headers["authorization"])
        }
    }
}
