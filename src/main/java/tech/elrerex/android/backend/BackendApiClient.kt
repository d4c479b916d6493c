/*
 * Talks JSON over HTTP to the app backend and parses each reply into app models. The calls cover
 * logout, device revocation, bootstrap, profile issuance, catalogs, support history and a support
 * SSE stream, and results are saved through storage. JSON requests go through requestJsonResponse,
 * which tries the candidate base URLs for the current network fingerprint in order. It moves to
 * the next URL only on network failures (status 0) and remembers the URL that worked.
 * requestJsonWithTransientRetry adds jittered backoff on top of that. Replies may wrap their body
 * in a "data" object, so every parser falls back to the top-level object.
 */
package tech.elrerex.android.backend

import android.content.Context
import android.os.Build
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import tech.elrerex.android.support.SupportSseEvent
import tech.elrerex.android.transport.diagnostics.DiagnosticFailureText

/**
 * Returns the value only when the key exists, is not JSON null and is not blank. For example,
 * {"a":null} and {"a":"  "} both give null; non-string values come back through optString's string
 * conversion.
 */
fun JSONObject.optNullableString(key: String): String? {
    return if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
}

/**
 * storage holds the session, selected device, last issued profile, bootstrap, plans and
 * per-network URL caches. Every request reads the session token from it at send time, so the order
 * of saves and clears decides which token a request carries.
 */
class BackendApiClient(
    private val appContext: Context,
    internal val storage: BackendStorage,
    internal val networkFingerprintProvider: NetworkFingerprintProvider,
) {
    // Background scope for fire-and-forget work (warmups, diagnostics).
    // SupervisorJob so one failed job can't cancel its siblings.
    internal val warmupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Диагностические события уходят через ограниченную очередь; отброшенные
    // и недоставленные события считаются и попадают в metadata.
    private val diagnosticQueue = DiagnosticEventQueue<PendingDiagnostic>(warmupScope) { pending ->
        if (storage.isDiagnosticsTelemetryEnabled()) {
            // Delivery re-checks the opt-in and compares the token captured at enqueue with the
            // current one, so an event queued before logout or a new anonymous session is not sent
            // under a different session.
            if (pending.sessionToken == storage.getSession()?.sessionToken) {
                requestJson("/diagnostics/event", "POST", pending.body)
            }
        }
    }

    /**
     * Builds one diagnostic event and hands it to the queue without waiting for delivery. It
     * returns quietly when telemetry is off or no device id is known.
     */
    suspend fun postDiagnosticEvent(
        eventType: String,
        errorCode: String? = null,
        metadata: Map<String, Any?> = emptyMap(),
    ) {
        // Checked here and again at delivery, since the setting can change while an event waits in
        // the queue.
        if (!storage.isDiagnosticsTelemetryEnabled()) {
            return
        }
        // Uses the selected device, else the device of the last issued profile; with neither, the
        // event is dropped without error.
        val deviceId = storage.getSelectedDeviceId()
            ?: storage.getLastIssuedProfile()?.deviceId
            ?: return
        // occurredAt comes from metadata's occurredAtEpochMs when it is a Number, otherwise from
        // the current time, and is written as ISO-8601 UTC by Instant.toString.
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("eventId", UUID.randomUUID().toString())
            .put("eventType", eventType)
            .put("clientVersion", resolveAppVersion())
            .put(
                "occurredAt",
                Date((metadata["occurredAtEpochMs"] as? Number)?.toLong() ?: System.currentTimeMillis())
                    .toInstant()
                    .toString(),
            )
        if (!errorCode.isNullOrBlank()) {
            body.put("errorCode", errorCode)
        }
        // networkClass is added only when the classifier returns a non-null value for the current
        // fingerprint.
        DiagnosticFailureText.networkClassOf(networkFingerprintProvider.currentFingerprint())?.let {
            body.put("networkClass", it)
        }
        val metadataJson = JSONObject()
        // JSONObject.put with a null value removes the key, so null metadata entries never appear.
        // occurredAtEpochMs, when given, stays in metadata as well as setting occurredAt.
        metadata.forEach { (key, value) ->
            metadataJson.put(key, value)
        }
        // The counters are read when the event is built, so they report losses before this event
        // and never include it.
        metadataJson.put("telemetryQueueDropped", diagnosticQueue.droppedCount)
        metadataJson.put("telemetryDeliveryFailed", diagnosticQueue.failedCount)
        body.put("metadata", metadataJson)
        // The token is captured now so the queue consumer can detect a session change before
        // sending.
        diagnosticQueue.enqueue(
            PendingDiagnostic(
                body = body,
                sessionToken = storage.getSession()?.sessionToken,
            ),
        )
    }

    /**
     * Queued event body plus the session token that was current when it was built.
     */
    private data class PendingDiagnostic(
        val body: JSONObject,
        val sessionToken: String?,
    )

    /**
     * Fetches the pool and caches it for the current network fingerprint, read after the fetch
     * completes.
     */
    internal suspend fun fetchBootstrapPoolWarmup() {
        val pool = fetchBootstrapPool()
        if (pool.endpoints.isNotEmpty()) {
            val fingerprint = networkFingerprintProvider.currentFingerprint()
            // An empty pool is not saved, so a previously cached pool for this fingerprint stays
            // in use.
            storage.saveBootstrapPool(fingerprint, pool)
        }
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        // Local state is cleared even if the backend call fails.
        runCatching { requestJson("/auth/logout", "POST", JSONObject()) }
        // Cleared after the call so the logout request still carries the Bearer token read from
        // storage.
        storage.clearSession()
        storage.saveLastIssuedProfile(null)
        storage.saveBootstrap(null)
    }

    /**
     * deviceId is placed into the path as given; a null or blank reason sends an empty JSON
     * object.
     */
    suspend fun revokeDevice(deviceId: String, reason: String? = null): Unit = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            if (!reason.isNullOrBlank()) {
                put("reason", reason)
            }
        }
        requestJson(
            "/app/me/devices/$deviceId/revoke",
            "POST",
            body,
        )
    }

    /**
     * Fetches account state, resolves and saves the selected device, then builds BackendBootstrap
     * and saves it before returning it.
     */
    suspend fun bootstrap(): BackendBootstrap = withContext(Dispatchers.IO) {
        // Transient network errors are retried with exponential backoff,
        // see [TRANSIENT_NETWORK_RETRY_ATTEMPTS].
        val json = requestJsonWithTransientRetry("/app/bootstrap", "GET")
        // Accepts both {"data":{...}} and an unwrapped body.
        val data = json.optJSONObject("data") ?: json
        val me = data.optJSONObject("me")
        val entitlements = data.optJSONObject("entitlements")
        // A missing devices object or items array gives an empty list; non-object entries are
        // skipped.
        val devicesJson = data.optJSONObject("devices")?.optJSONArray("items") ?: JSONArray()
        val profile = data.optJSONObject("profile")
        val devices = buildList {
            for (index in 0 until devicesJson.length()) {
                val item = devicesJson.optJSONObject(index) ?: continue
                add(
                    BackendDevice(
                        id = item.optString("id"),
                        installationId = item.optString("installationId"),
                        platform = item.optString("platform"),
                        deviceName = item.optString("deviceName").takeIf { it.isNotBlank() },
                        appVersion = item.optString("appVersion").takeIf { it.isNotBlank() },
                        status = item.optString("status"),
                        lastSeenAt = item.optString("lastSeenAt").takeIf { it.isNotBlank() },
                    ),
                )
            }
        }
        // Saves the resolved id even when it is null, which happens when no device matches the
        // stored selection and none has platform ANDROID.
        storage.saveSelectedDeviceId(resolveSelectedDeviceId(devices))
        // activeProfileSummary example: transport "VLESS_REALITY", region "NL", host "h", port 443 give
        // "VLESS_REALITY NL h:443"; a missing port prints as 0.
        BackendBootstrap(
            userId = me?.optString("id")?.takeIf { it.isNotBlank() },
            email = me?.optString("email")?.takeIf { it.isNotBlank() },
            entitlementsTier = entitlements?.optString("tier")?.takeIf { it.isNotBlank() },
            entitlementsStatus = entitlements?.optString("status")?.takeIf { it.isNotBlank() },
            premiumAccess = entitlements?.optBoolean("premiumAccess") ?: false,
            canIssueProfile = entitlements?.optBoolean("canIssueProfile") ?: false,
            allowedRegionCodes = jsonArrayToStrings(entitlements?.optJSONArray("allowedRegionCodes")),
            trialEndsAt = entitlements?.optNullableString("trialEndsAt"),
            subscriptionEndsAt = entitlements?.optNullableString("subscriptionEndsAt"),
            devices = devices,
            activeProfileSummary = profile?.let {
                "${it.optString("transport")} ${it.optString("regionCode")} ${it.optString("host")}:${it.optInt("port")}"
            },
            // Anonymous / trial flag: prefer explicit server flag, fall back to email-pattern inference.
            isAnonymous = if (me != null && me.has("isAnonymous")) {
                // An explicit server flag wins; optBoolean gives false for a non-boolean value.
                me.optBoolean("isAnonymous")
            } else {
                // Without the flag, anonymity is inferred from an email ending in a fixed
                // anonymous domain; a missing me object gives false.
                val email = me?.optString("email")
                email != null && email.endsWith("@anon.service.example")
            },
            isEarlyAccessMode = data.optBoolean("isEarlyAccessMode", false),
            sessionExpiresAt = data.optJSONObject("session")
                ?.optString("expiresAt")
                ?.takeIf { it.isNotBlank() },
            planLabelRu = entitlements?.optJSONObject("planLabel")?.optNullableString("ru"),
            planLabelEn = entitlements?.optJSONObject("planLabel")?.optNullableString("en"),
            planCode = entitlements?.optNullableString("planCode"),
        ).also(storage::saveBootstrap)
    }

    /**
     * Issues a profile without an account and stores the profile, selected device, new session and
     * a synthetic bootstrap, in that order.
     */
    suspend fun issueAnonymousProfile(
        preferredTransport: String = "VLESS_REALITY",
        requestedRegionCode: String? = null,
    ): BackendAnonymousIssueResult = withContext(Dispatchers.IO) {
        // Same device fields as issueProfile, so the server can tie the anonymous profile to this
        // installation.
        val body = JSONObject()
            .put("installationId", storage.getInstallationId())
            .put("platform", "ANDROID")
            .put("deviceName", resolveDeviceName())
            .put("appVersion", resolveAppVersion())
            .put("preferredTransport", preferredTransport)
        if (!requestedRegionCode.isNullOrBlank()) {
            body.put("requestedRegionCode", requestedRegionCode)
        }
        // Uses the default of 4 attempts, unlike issueProfile's 2.
        val json = requestJsonWithTransientRetry("/app/profile/issue/anonymous", "POST", body)
        val payload = json.optJSONObject("data") ?: json
        val profileJson = payload.optJSONObject("profile")
            ?: throw BackendApiException("Anonymous issuance payload is missing profile", 500)
        // Profile and selected device are saved before the session is checked, so a payload
        // without a session throws after they are already stored.
        val profile = issuedProfileFrom(profileJson, payload)
        storage.saveSelectedDeviceId(profile.deviceId)
        storage.saveLastIssuedProfile(profile)

        val sessionJson = payload.optJSONObject("session")
            ?: throw BackendApiException("Anonymous issuance payload is missing session", 500)
        // A malformed payload is reported with status 500, which requestJsonResponse would treat
        // as a server answer rather than a network fault.
        val sessionToken = sessionJson.optString("sessionToken").takeIf { it.isNotBlank() }
            ?: throw BackendApiException("Anonymous issuance payload is missing sessionToken", 500)
        // userId is taken from shadowUserId and stays null when that is blank.
        val session = BackendSession(
            sessionToken = sessionToken,
            userId = sessionJson.optString("shadowUserId").takeIf { it.isNotBlank() },
        )
        // Saved before the bootstrap so any later request carries this token.
        storage.saveSession(session)

        // The synthetic bootstrap built below lists no devices or regions, always allows issuing,
        // and uses the shadow user id as userId.
        val entitlements = payload.optJSONObject("entitlements")
        // A missing trial object leaves trialEndsAt null and both trial flags false.
        val trial = payload.optJSONObject("trial")
        val tier = entitlements?.optString("tier")?.takeIf { it.isNotBlank() }
        val status = entitlements?.optString("status")?.takeIf { it.isNotBlank() }
        val trialEndsAt = trial?.optNullableString("expiresAt")
        val trialActive = trial?.optBoolean("isActive", false) ?: false
        val softDropped = trial?.optBoolean("isSoftDroppedToFree", false) ?: false

        // Persist a synthetic bootstrap so the trial entitlement is visible
        // without a second /app/bootstrap round-trip.
        storage.saveBootstrap(
            BackendBootstrap(
                userId = session.userId,
                email = null,
                entitlementsTier = tier,
                entitlementsStatus = status,
                premiumAccess = entitlements?.optBoolean("premiumAccess") ?: false,
                canIssueProfile = true,
                allowedRegionCodes = emptyList(),
                trialEndsAt = trialEndsAt,
                subscriptionEndsAt = null,
                devices = emptyList(),
                activeProfileSummary = "${profile.transport} ${profile.regionCode} ${profile.host}:${profile.port}",
                isAnonymous = true,
            ),
        )
        // The result repeats the session and profile just saved, plus the trial state and tier
        // parsed above.
        BackendAnonymousIssueResult(
            session = session,
            issuedProfile = profile,
            isTrialActive = trialActive,
            trialEndsAt = trialEndsAt,
            isSoftDroppedToFree = softDropped,
            entitlementsTier = tier,
        )
    }

    /**
     * Issues a profile for the signed-in account and saves it as the last issued profile and
     * selected device.
     */
    suspend fun issueProfile(
        preferredTransport: String,
        requestedRegionCode: String? = null,
    ): BackendIssuedProfile = withContext(Dispatchers.IO) {
        // Profile issuance is capped at 20 s in total and surfaces its own
        // timeout error so the UI gets a predictable error shape.
        val body = JSONObject()
            .put("installationId", storage.getInstallationId())
            .put("platform", "ANDROID")
            .put("deviceName", resolveDeviceName())
            .put("appVersion", resolveAppVersion())
            .put("preferredTransport", preferredTransport)
        if (!requestedRegionCode.isNullOrBlank()) {
            body.put("requestedRegionCode", requestedRegionCode)
        }
        val json = try {
            // The 20 s cap covers both attempts, every candidate URL and the backoff wait. A
            // single attempt can use a 5 s connect plus an 8 s read per candidate, so the cap can
            // end a request mid-flight.
            withTimeout(BackendApiClientBudget.PROFILE_TOTAL_TIMEOUT_MS) {
                requestJsonWithTransientRetry("/app/profile/issue", "POST", body, maxAttempts = 2)
            }
        } catch (error: TimeoutCancellationException) {
            // If the caller itself was cancelled, ensureActive rethrows that cancellation; only
            // expiry of this inner timeout becomes profile_preparation_timeout with status 0.
            currentCoroutineContext().ensureActive()
            throw BackendApiException("profile_preparation_timeout", 0)
        }
        // A caller cancelled just as the reply arrived gets a cancellation, not a parsed profile.
        currentCoroutineContext().ensureActive()
        val payload = json.optJSONObject("data") ?: json
        val profile = payload.optJSONObject("profile") ?: throw BackendApiException("Profile issuance payload is missing profile", 500)
        issuedProfileFrom(profile, payload).also {
            // Checked again right before writing so a cancelled caller does not persist a profile.
            currentCoroutineContext().ensureActive()
            storage.saveSelectedDeviceId(it.deviceId)
            storage.saveLastIssuedProfile(it)
        }
    }

    /**
     * Downloads the bootstrap endpoint pool and normalises it; it does not save it (see
     * fetchBootstrapPoolWarmup).
     */
    suspend fun fetchBootstrapPool(): BootstrapPool = withContext(Dispatchers.IO) {
        val json = requestJsonWithTransientRetry("/app/bootstrap-pool", "GET")
        val payload = json.optJSONObject("data") ?: json
        // A blank or missing revision becomes "unknown".
        val revision = payload.optString("revision").ifBlank { "unknown" }
        val array = payload.optJSONArray("endpoints") ?: JSONArray()
        // Only https endpoints are accepted; highest priority first.
        val endpoints = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Surrounding spaces and trailing slashes are removed so the URL joins cleanly
                // with paths that start with '/'.
                val url = item.optString("url").trim().trimEnd('/')
                // The scheme check ignores case; http and other schemes are dropped.
                if (!url.startsWith("https://", ignoreCase = true)) continue
                // Unlabelled entries get a name from their position in the server array, e.g.
                // "endpoint-2".
                val label = item.optString("label").ifBlank { "endpoint-$index" }
                // A missing priority counts as 100 (highest); out-of-range values are clamped,
                // e.g. 250 becomes 100 and -5 becomes 0.
                val priority = item.optInt("priority", 100).coerceIn(0, 100)
                add(BootstrapEndpoint(url = url, label = label, priority = priority))
            }
        }.sortedByDescending { it.priority }
        // sortedByDescending is stable, so endpoints with equal priority keep the server's order.
        BootstrapPool(revision = revision, endpoints = endpoints)
    }

    /**
     * Public catalog: list of published subscription plans. The parsed
     * list is cached in storage.
     */
    suspend fun fetchPlans(): List<BackendPlan> = withContext(Dispatchers.IO) {
        // Two attempts: one retried call plus a final one.
        val json = requestJsonWithTransientRetry("/plans", "GET", maxAttempts = 2)
        val payload = json.optJSONObject("data") ?: json
        val array = payload.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Entries without an id or code are skipped entirely.
                val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
                val code = item.optString("code").takeIf { it.isNotBlank() } ?: continue
                val platforms = buildList {
                    item.optJSONArray("allowedPlatforms")?.let { arr ->
                        for (i in 0 until arr.length()) {
                            // Blank platform strings are dropped; a missing array gives an empty
                            // list.
                            arr.optString(i).takeIf { it.isNotBlank() }?.let(this::add)
                        }
                    }
                }
                // displayName falls back to code; numeric fields default to 0 and booleans to
                // false.
                add(
                    BackendPlan(
                        id = id,
                        code = code,
                        displayName = item.optString("displayName").takeIf { it.isNotBlank() } ?: code,
                        deviceLimit = item.optInt("deviceLimit", 0),
                        priceRub = item.optInt("priceRub", 0),
                        allowedPlatforms = platforms,
                        autoRenewable = item.optBoolean("autoRenewable", false),
                        trialDays = item.optInt("trialDays", 0),
                        premiumAccess = item.optBoolean("premiumAccess", false),
                        sortOrder = item.optInt("sortOrder", 0),
                        displayNameRu = item.optNullableString("displayNameRu"),
                        displayNameEn = item.optNullableString("displayNameEn"),
                        descriptionRu = jsonArrayToStrings(item.optJSONArray("descriptionRu")),
                        descriptionEn = jsonArrayToStrings(item.optJSONArray("descriptionEn")),
                        allRegions = item.optBoolean("allRegions", false),
                        regionCodes = jsonArrayToStrings(item.optJSONArray("regionCodes")),
                        highlight = item.optNullableString("highlight"),
                    ),
                )
            }
        }
        // Cache the parsed plans.
        storage.savePlans(items)
        // Returns the same list that was cached.
        items
    }

    /**
     * Public catalog: list of regions.
     */
    suspend fun fetchRegions(): List<BackendRegion> = withContext(Dispatchers.IO) {
        // Regions are not cached here, unlike plans.
        val json = requestJsonWithTransientRetry("/regions", "GET")
        val payload = json.optJSONObject("data") ?: json
        val array = payload.optJSONArray("items") ?: JSONArray()
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Entries without a code are skipped; name falls back to code.
                val code = item.optString("code").takeIf { it.isNotBlank() } ?: continue
                val name = item.optString("name").takeIf { it.isNotBlank() } ?: code
                // isActive defaults to true. Ping and speed use -1 as the missing marker, so any
                // negative value from the server also becomes null.
                add(
                    BackendRegion(
                        code = code,
                        name = name,
                        isActive = item.optBoolean("isActive", true),
                        isPremium = item.optBoolean("isPremium", false),
                        cityRu = item.optString("cityRu").takeIf { it.isNotBlank() },
                        cityEn = item.optString("cityEn").takeIf { it.isNotBlank() },
                        countryRu = item.optString("countryRu").takeIf { it.isNotBlank() },
                        countryEn = item.optString("countryEn").takeIf { it.isNotBlank() },
                        flagEmoji = item.optString("flagEmoji").takeIf { it.isNotBlank() },
                        expectedPingMs = item.optInt("expectedPingMs", -1).takeIf { it >= 0 },
                        expectedSpeedMbps = item.optInt("expectedSpeedMbps", -1).takeIf { it >= 0 },
                    ),
                )
            }
        }
    }

    /** Loads a support conversation with its message history; tool messages are skipped. */
    suspend fun loadSupportHistory(conversationId: String): BackendSupportHistory = withContext(Dispatchers.IO) {
        // conversationId is inserted into the path as given.
        val json = requestJsonWithTransientRetry("/support/conversations/$conversationId", "GET")
        val data = json.optJSONObject("data") ?: json
        // A missing conversation object leaves the id, locale and closedAt fallbacks below in
        // effect.
        val conversation = data.optJSONObject("conversation") ?: JSONObject()
        val messagesArray = data.optJSONArray("messages")
        val messages = buildList {
            if (messagesArray != null) {
                for (index in 0 until messagesArray.length()) {
                    val item = messagesArray.optJSONObject(index) ?: continue
                    val role = item.optString("role")
                    // Messages with a blank role are skipped along with the two tool roles.
                    if (role.isNotBlank() && role != "TOOL_USE" && role != "TOOL_RESULT") {
                        add(
                            BackendSupportHistoryItem(
                                role = role,
                                text = item.optString("content") ?: "",
                            ),
                        )
                    }
                }
            }
        }
        // id falls back to the requested id and locale to "en".
        BackendSupportHistory(
            conversationId = conversation.optString("id").ifBlank { conversationId },
            locale = conversation.optString("locale").ifBlank { "en" },
            closedAt = conversation.optNullableString("closedAt"),
            items = messages,
        )
    }

    /**
     * Posts [body] to [path] and parses the SSE response, passing each event
     * to [onEvent]. Multi-line `data:` fields are joined with `\n`. Returns
     * whether any event was delivered before the stream ended.
     */
    internal suspend fun openSupportSseStream(
        baseUrl: String,
        path: String,
        body: JSONObject,
        onEvent: suspend (SupportSseEvent) -> Unit,
    ): Boolean {
        // The session token is read once when the stream opens.
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            // The 60 s limit applies to each read, so a stream silent for longer ends in a
            // SocketTimeoutException, wrapped below with status 0.
            readTimeout = SSE_READ_TIMEOUT_MS
            doInput = true
            doOutput = true
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-ElreRex-Client", BackendConfig.ANDROID_CLIENT_TYPE)
            storage.getSession()?.sessionToken?.let { token ->
                setRequestProperty("Authorization", "Bearer $token")
            }
        }
        try {
            // The body must be fully written before responseCode is read, because reading the code
            // completes the request.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }
            val code = connection.responseCode
            // errorStream may be null, in which case the message becomes "Support SSE: HTTP
            // <code>".
            if (code !in 200..299) {
                val rawError = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                throw BackendApiException(rawError.ifBlank { "Support SSE: HTTP $code" }, code)
            }
            // Holds the event name and data lines of the block being read until a blank line ends
            // it.
            var currentEvent: String? = null
            val dataBuffer = StringBuilder()
            var emittedAny = false
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    when {
                        // A blank line dispatches the block, e.g. "event: delta", "data: a",
                        // "data: b", "" gives parse("delta", "a\nb").
                        line.isEmpty() -> {
                            if (currentEvent != null && dataBuffer.isNotEmpty()) {
                                val event = SupportSseEvent.parse(currentEvent!!, dataBuffer.toString())
                                // A null parse result is neither delivered nor counted toward
                                // emittedAny.
                                if (event != null) {
                                    onEvent(event)
                                    emittedAny = true
                                    // Terminal events end the stream.
                                    if (event is SupportSseEvent.Done || event is SupportSseEvent.Error) {
                                        // Leaves the while loop; use still closes the reader.
                                        break
                                    }
                                }
                            }
                            // Reset after every blank line, so a data block that had no event:
                            // line is discarded.
                            currentEvent = null
                            dataBuffer.setLength(0)
                        }
                        // A second event: line in the same block replaces the first name.
                        line.startsWith("event:") -> currentEvent = line.substringAfter("event:").trim()
                        line.startsWith("data:") -> {
                            if (dataBuffer.isNotEmpty()) dataBuffer.append('\n')
                            // trim also strips leading and trailing spaces inside each data value.
                            dataBuffer.append(line.substringAfter("data:").trim())
                        }
                        // SSE comments (": heartbeat") and other directives - skipped.
                    }
                }
            }
            // False means the server closed the stream without any parsable event;
            // streamSupportMessage then tries the next URL.
            return emittedAny
        } catch (error: BackendApiException) {
            // Rethrown as is so HTTP errors keep their status instead of being rewrapped with
            // status 0 below.
            throw error
        } catch (error: Exception) {
            // Wrap transport faults so callers only see BackendApiException.
            throw BackendApiException(error.message ?: "Support SSE: network error", 0)
        } finally {
            // Runs on every exit: normal end, terminal event or exception.
            connection.disconnect()
        }
    }

    /**
     * Reads stored state only; no network call.
     */
    fun snapshot(): BackendSnapshot {
        return BackendSnapshot(
            session = storage.getSession(),
            lastIssuedProfile = storage.getLastIssuedProfile(),
            selectedDeviceId = storage.getSelectedDeviceId(),
        )
    }

    /**
     * Picks, in order: the stored selection if still listed, else the ANDROID device with this
     * installation id, else any ANDROID device. For example, with a stored id that is no longer
     * listed and devices [IOS x, ANDROID y], the result is y.
     */
    private fun resolveSelectedDeviceId(devices: List<BackendDevice>): String? {
        val currentInstallationId = storage.getInstallationId()
        val persistedSelection = storage.getSelectedDeviceId()
        return devices.firstOrNull { it.id == persistedSelection }?.id
            ?: devices.firstOrNull {
                it.platform.equals("ANDROID", ignoreCase = true) && it.installationId == currentInstallationId
            }?.id
            ?: devices.firstOrNull { it.platform.equals("ANDROID", ignoreCase = true) }?.id
    }

    /** Reads the "profile" object of an issuance response; clientConfig sits beside it in [payload]. */
    private fun issuedProfileFrom(profile: JSONObject, payload: JSONObject) = BackendIssuedProfile(
        deviceId = profile.optString("deviceId"),
        installationId = profile.optString("installationId"),
        regionCode = profile.optString("regionCode"),
        transport = profile.optString("transport"),
        host = profile.optString("host"),
        port = profile.optInt("port"),
        username = profile.optString("username").takeIf { it.isNotBlank() },
        serverPublicKey = profile.optString("serverPublicKey").takeIf { it.isNotBlank() },
        realityShortId = profile.optString("realityShortId").takeIf { it.isNotBlank() },
        realityTarget = profile.optString("realityTarget").takeIf { it.isNotBlank() },
        realityFlow = profile.optString("realityFlow").takeIf { it.isNotBlank() },
        realityFingerprint = profile.optString("realityFingerprint").takeIf { it.isNotBlank() },
        sni = profile.optString("sni").takeIf { it.isNotBlank() },
        path = profile.optString("path").takeIf { it.isNotBlank() },
        clientConfigJson = payload.opt("clientConfig")?.toString(),
    )

    /**
     * For example, manufacturer "Acme" and model "X1" give "Acme X1"; when both are blank the
     * result is "Android device".
     */
    private fun resolveDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android device" }
    }

    /**
     * Falls back to "0.1.0" when versionName is null or the package lookup throws.
     */
    private fun resolveAppVersion(): String {
        return runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "0.1.0"
        }.getOrDefault("0.1.0")
    }

    /**
     * A null array gives an empty list; blank entries are dropped and non-string entries go
     * through optString.
     */
    private fun jsonArrayToStrings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index)
                if (value.isNotBlank()) add(value)
            }
        }
    }

    /**
     * Single pass through the candidate URLs with no transient retry; headers are dropped.
     */
    internal suspend fun requestJson(
        path: String,
        method: String,
        body: JSONObject?,
    ): JSONObject {
        return requestJsonResponse(path, method, body).json
    }

    /**
     * Retries only transient network failures, with full-jitter backoff, up to maxAttempts calls
     * in total.
     */
    internal suspend fun requestJsonWithTransientRetry(
        path: String,
        method: String,
        body: JSONObject? = null,
        maxAttempts: Int = TRANSIENT_NETWORK_RETRY_ATTEMPTS,
    ): JSONObject {
        // maxAttempts - 1 guarded attempts precede the final one. With 4 attempts, attempts 0 to 2
        // may retry and the fourth call is unguarded; with maxAttempts of 1 or less the loop is
        // skipped and only one call is made.
        for (attempt in 0 until maxAttempts - 1) {
            try {
                return requestJson(path, method, body)
            } catch (error: BackendApiException) {
                // HTTP errors (non-zero status) and network errors without a transient keyword are
                // thrown at once.
                if (!isTransientNetworkFailure(error)) {
                    throw error
                }
                // Exponential backoff with full jitter: wait a uniform
                // random time in [0, cap] so many clients don't retry in
                // lock step.
                val capMs = (TRANSIENT_NETWORK_RETRY_BASE_DELAY_MS shl attempt)
                    .coerceAtMost(TRANSIENT_NETWORK_RETRY_MAX_DELAY_MS)
                // The cap doubles per attempt: 500, 1000, then 2000 ms for attempts 0 to 2. It
                // would only reach the 10 s ceiling from attempt 5 on, so with the default 4
                // attempts the longest wait is 2000 ms.
                val waitMs = ThreadLocalRandom.current().nextLong(0L, capMs + 1L)
                val before = System.nanoTime()
                try {
                    delay(waitMs)
                } finally {
                    // The finally records the time actually waited, even if delay was cancelled,
                    // into the ProfileRequestTrace in the coroutine context when there is one.
                    val trace = currentCoroutineContext()[ProfileRequestTrace.Key]
                    if (trace != null) {
                        trace.retryWaitMs += (System.nanoTime() - before) / 1_000_000
                    }
                }
            }
        }

        // Errors from the final attempt propagate without another retry.
        return requestJson(path, method, body)
    }

    /**
     * Tries each candidate base URL until one succeeds or the server answers with an error.
     */
    internal suspend fun requestJsonResponse(
        path: String,
        method: String,
        body: JSONObject?,
    ): BackendJsonResponse {
        // Candidates are tried in order; the last working base URL is
        // remembered per network fingerprint.
        val fingerprint = networkFingerprintProvider.currentFingerprint()
        // The fingerprint is read once, so the URL saved on success is tied to the network seen at
        // the start.
        val candidates = candidateBaseUrls(fingerprint)
        var lastNetworkError: BackendApiException? = null
        for (baseUrl in candidates) {
            // Stops between candidates once the caller is cancelled.
            currentCoroutineContext().ensureActive()
            try {
                val response = requestJsonResponseAt(baseUrl, path, method, body)
                // Error responses throw before this point, so only
                // successful requests are remembered.
                storage.saveLastWorkingBootstrapUrl(fingerprint, baseUrl)
                return response
            } catch (error: BackendApiException) {
                if (error.statusCode != 0) {
                    // The server answered; another host won't change the outcome.
                    throw error
                }
                // Only the most recent network failure is kept for the final throw.
                lastNetworkError = error
            }
        }
        // With no candidates the message is "All bootstrap endpoints exhausted". It contains no
        // transient keyword, so requestJsonWithTransientRetry does not retry it.
        throw lastNetworkError ?: BackendApiException("All bootstrap endpoints exhausted", 0)
    }

    /**
     * Ordered base URLs to try: the configured API, the cached bootstrap
     * pool for this network, and the embedded reserves. With the local setting
     * (BackendConfig.localBaseUrl) only URLs on its host are kept.
     */
    internal fun candidateBaseUrls(fingerprint: String): List<String> {
        // The pool for this fingerprint is whatever fetchBootstrapPoolWarmup last saved, or
        // nothing.
        val apiBaseUrl = BackendConfig.apiBaseUrl
        val warmUrls = storage.getBootstrapPool(fingerprint)?.endpoints?.map { it.url }.orEmpty()
        val localBaseUrl = BackendConfig.localBaseUrl
        // The local filter compares hosts only, not scheme or port; a URL that fails to parse is
        // dropped, and if none match the list is empty.
        return BootstrapCandidates.merge(
            apiBaseUrl,
            warmUrls,
            BackendConfig.embeddedReserveBaseUrls,
        ).filter { url ->
            localBaseUrl == null || runCatching { URL(url).host == URL(localBaseUrl).host }.getOrDefault(false)
        }
    }

    /**
     * Performs one HTTP exchange against one base URL and turns any non-success into
     * BackendApiException.
     */
    private suspend fun requestJsonResponseAt(
        baseUrl: String,
        path: String,
        method: String,
        body: JSONObject?,
    ): BackendJsonResponse {
        // When a ProfileRequestTrace is in the context, each call adds one attempt and its elapsed
        // milliseconds, including failed calls.
        val trace = currentCoroutineContext()[ProfileRequestTrace.Key]
        val httpStartNanos = System.nanoTime()
        trace?.httpAttempts = (trace?.httpAttempts ?: 0) + 1
        try {
            // The Authorization header uses whatever session is stored at this moment.
            val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                // Profile issuance gets a shorter read timeout than other requests.
                readTimeout = if (path == "/app/profile/issue") BackendApiClientBudget.PROFILE_READ_TIMEOUT_MS else READ_TIMEOUT_MS
                // The shorter profile read timeout matches only the exact path /app/profile/issue,
                // not the anonymous issue path.
                doInput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-ElreRex-Client", BackendConfig.ANDROID_CLIENT_TYPE)
                storage.getSession()?.sessionToken?.let { token ->
                    setRequestProperty("Authorization", "Bearer $token")
                }
            }

            return cancellableHttpCall(connection) {
                if (body != null) {
                    // Output is enabled only when there is a body, so a GET without one opens no
                    // request stream.
                    connection.doOutput = true
                    OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(body.toString())
                    }
                }
                val code = connection.responseCode
                // Non-2xx replies are read from errorStream, which may be null; an empty body
                // becomes {}.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // A non-blank body must parse as a JSON object; the JSONObject constructor throws
                // JSONException otherwise.
                val payload = if (text.isBlank()) JSONObject() else JSONObject(text)
                // A 2xx reply is a success unless it carries "ok": false; for example, 200 with
                // {"ok":false,"error":"x"} throws with status 200 and message "x".
                if (code in 200..299 && (!payload.has("ok") || payload.optBoolean("ok", true))) {
                    BackendJsonResponse(
                        json = payload,
                        headers = connection.headerFields ?: emptyMap(),
                    )
                } else {
                    val errorPayload = payload.opt("error")
                    // The message comes from error.message, then error.code, then a generic text
                    // with the status; for example, {"error":{"code":"E1"}} gives "E1".
                    val message = when (errorPayload) {
                        is JSONObject -> errorPayload.optString("message").ifBlank {
                            errorPayload.optString("code").ifBlank { "Request failed with status $code" }
                        }
                        is String -> errorPayload
                        else -> "Request failed with status $code"
                    }
                    // A top-level code wins over one nested in error.
                    val topCode = payload.optNullableString("code")
                    val nestedCode = (errorPayload as? JSONObject)?.optNullableString("code")
                    throw BackendApiException(message, code, topCode ?: nestedCode)
                }
            }
        } catch (cause: IOException) {
            // Status 0 marks a network failure, which triggers failover to the next URL and, with
            // a matching message, a retry. For example, "Read timed out" becomes "Network request
            // failed: Read timed out".
            throw BackendApiException("Network request failed: ${cause.message ?: cause.javaClass.simpleName}", 0)
        } finally {
            if (trace != null) {
                // Counted in the finally so failed and cancelled calls are timed too.
                trace.httpMs += (System.nanoTime() - httpStartNanos) / 1_000_000
            }
        }
    }

    /**
     * Matching is on the lowercased message, e.g. "Network request failed: Read timed out" matches
     * "timed out"; any HTTP status returns false.
     */
    private fun isTransientNetworkFailure(error: BackendApiException): Boolean {
        if (error.statusCode != 0) return false
        val message = error.message.orEmpty().lowercase(Locale.ROOT)
        return "timeout" in message ||
            "timed out" in message ||
            "connection reset" in message ||
            "temporarily unavailable" in message ||
            "failed to connect" in message
    }

    /**
     * Returns the value of the first Set-Cookie header with a non-blank value, ignoring the cookie
     * name and attributes.
     */
    internal fun extractSessionTokenFromSetCookie(headers: Map<String, List<String>>): String? {
        val cookieHeaders = headers.entries.firstOrNull { (key, _) ->
            key.equals("Set-Cookie", ignoreCase = true)
        }?.value.orEmpty()
        for (header in cookieHeaders) {
            // For example, "sid=abc; Path=/" gives "abc"; "flag" has no '=' and is skipped.
            val cookie = header.substringBefore(";")
            val value = cookie.substringAfter("=", "").trim()
            if (value.isNotBlank()) return value
        }
        return null
    }

    /**
     * Per-client limits: 5 s connect, 30 s read, 60 s SSE read, and 4 attempts with 500 ms base
     * backoff capped at 10 s.
     */
    private companion object {
        const val CONNECT_TIMEOUT_MS = 5000
        const val READ_TIMEOUT_MS = 30000
        const val SSE_READ_TIMEOUT_MS = 60000
        const val TRANSIENT_NETWORK_RETRY_ATTEMPTS = 4
        const val TRANSIENT_NETWORK_RETRY_BASE_DELAY_MS = 500L
        const val TRANSIENT_NETWORK_RETRY_MAX_DELAY_MS = 10000L
    }
}
