/*
 * Persists the app's backend state in one private SharedPreferences file: session, installation
 * id, last bootstrap and issued profile as JSON, bootstrap pools per fingerprint, plans, region
 * and transport choices, and user settings. Every setter writes through apply(), so getters see
 * the new value at once while the disk write happens later. Each save method serializes structured
 * values with org.json, and its paired getter parses them back. Those getters return null instead
 * of throwing when the stored text is unreadable or lacks required fields. Some getters fall back
 * to legacy keys or defaults, so reading never requires a prior write.
 */
package tech.elrerex.android.backend

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * These are the accepted transport preference values; getTransportPreference returns auto when
 * nothing is stored.
 */
const val TRANSPORT_PREFERENCE_AUTO = "auto"
const val TRANSPORT_PREFERENCE_REALITY_ONLY = "reality_only"
const val TRANSPORT_PREFERENCE_WS_ONLY = "ws_only"

/**
 * Returns the non-blank entries in array order; a null array gives an empty list, so callers can
 * pass optJSONArray results directly.
 */
internal fun stringList(arr: JSONArray?): List<String> {
    if (arr == null) return emptyList()
    val out = ArrayList<String>()
    for (i in 0 until arr.length()) {
        val value = arr.optString(i)
        if (value.isNotBlank()) out += value
    }
    return out
}

/**
 * Construct with any Context; only its SharedPreferences and content resolver are used.
 */
class BackendStorage(
    private val context: Context,
) {
    /**
     * All keys below live in this one file, so each getter sees what any setter on any
     * BackendStorage instance in the same process wrote.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("elrerex_android_backend", Context.MODE_PRIVATE)

    /**
     * The token decides presence: without it the result is null, even if a user id or email is
     * still stored.
     */
    fun getSession(): BackendSession? {
        val token = prefs.getString(KEY_SESSION_TOKEN, null) ?: return null
        return BackendSession(
            sessionToken = token,
            userId = prefs.getString(KEY_USER_ID, null),
            email = prefs.getString(KEY_EMAIL, null),
        )
    }

    fun saveSession(session: BackendSession) {
        // A null userId or email removes that key, because putString with null acts as remove, so
        // a stale value from an older session does not survive.
        prefs.edit()
            .putString(KEY_SESSION_TOKEN, session.sessionToken)
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_EMAIL, session.email)
            .apply()
    }

    /**
     * Removes only the three session keys; the installation id, cached bootstrap, issued profile
     * and settings stay.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_SESSION_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_EMAIL)
            .apply()
    }

    /**
     * Resolution order is the device-derived id, then any stored id, then a newly generated one.
     * The generated id is stored so later calls return the same value. Example: ANDROID_ID
     * "ABC123" yields "android-device-abc123". With no usable ANDROID_ID and no stored id, a value
     * like "android-<random uuid>" is created once.
     */
    fun getInstallationId(): String? {
        val stableInstallationId = resolveStableInstallationId()
        val persistedInstallationId = prefs.getString(KEY_INSTALLATION_ID, null)
            ?.takeIf { it.isNotBlank() }

        // A device-derived id always wins and replaces whatever was stored before.
        if (!stableInstallationId.isNullOrBlank()) {
            // Writes only when the stored value differs, so repeated calls do not queue an edit
            // each time.
            if (persistedInstallationId != stableInstallationId) {
                prefs.edit().putString(KEY_INSTALLATION_ID, stableInstallationId).apply()
            }
            return stableInstallationId
        }

        // Reached only when there is no device-derived id, for example when the Settings lookup
        // failed.
        if (persistedInstallationId != null) return persistedInstallationId

        val generatedId = "android-${UUID.randomUUID()}"
        prefs.edit().putString(KEY_INSTALLATION_ID, generatedId).apply()
        return generatedId
    }

    /**
     * Passing null removes the key, so getSelectedDeviceId returns null afterwards.
     */
    fun saveSelectedDeviceId(deviceId: String?) {
        prefs.edit().putString(KEY_SELECTED_DEVICE_ID, deviceId).apply()
    }

    fun getSelectedDeviceId(): String? = prefs.getString(KEY_SELECTED_DEVICE_ID, null)

    /**
     * Null clears the cached profile; otherwise the whole profile replaces the previous JSON.
     */
    fun saveLastIssuedProfile(profile: BackendIssuedProfile?) {
        if (profile == null) {
            prefs.edit().remove(KEY_LAST_ISSUED_PROFILE_JSON).apply()
            return
        }

        // org.json drops keys whose value is null, so absent optional fields are missing from the
        // stored text and read back as null.
        val payload = JSONObject()
            .put("deviceId", profile.deviceId)
            .put("installationId", profile.installationId)
            .put("regionCode", profile.regionCode)
            .put("transport", profile.transport)
            .put("host", profile.host)
            .put("port", profile.port)
            .put("username", profile.username)
            .put("serverPublicKey", profile.serverPublicKey)
            .put("realityShortId", profile.realityShortId)
            .put("realityTarget", profile.realityTarget)
            .put("realityFlow", profile.realityFlow)
            .put("realityFingerprint", profile.realityFingerprint)
            .put("sni", profile.sni)
            .put("path", profile.path)
            .put("clientConfigJson", profile.clientConfigJson)

        prefs.edit().putString(KEY_LAST_ISSUED_PROFILE_JSON, payload.toString()).apply()
    }

    /**
     * deviceId, installationId, regionCode, transport, host and port are required. getString and
     * getInt throw when any of them is missing, and runCatching turns that into a null result.
     * Optional fields read as null when absent or blank.
     */
    fun getLastIssuedProfile(): BackendIssuedProfile? {
        val raw = prefs.getString(KEY_LAST_ISSUED_PROFILE_JSON, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            BackendIssuedProfile(
                deviceId = json.getString("deviceId"),
                installationId = json.getString("installationId"),
                regionCode = json.getString("regionCode"),
                transport = json.getString("transport"),
                host = json.getString("host"),
                port = json.getInt("port"),
                username = json.optString("username").takeIf { it.isNotBlank() },
                serverPublicKey = json.optString("serverPublicKey").takeIf { it.isNotBlank() },
                realityShortId = json.optString("realityShortId").takeIf { it.isNotBlank() },
                realityTarget = json.optString("realityTarget").takeIf { it.isNotBlank() },
                realityFlow = json.optString("realityFlow").takeIf { it.isNotBlank() },
                realityFingerprint = json.optString("realityFingerprint").takeIf { it.isNotBlank() },
                sni = json.optString("sni").takeIf { it.isNotBlank() },
                path = json.optString("path").takeIf { it.isNotBlank() },
                clientConfigJson = json.optString("clientConfigJson").takeIf { it.isNotBlank() },
            )
        }.getOrNull()
    }

    /**
     * Null clears both the JSON and its timestamp, so getBootstrapCachedAtEpochMs then returns 0.
     */
    fun saveBootstrap(bootstrap: BackendBootstrap?) {
        if (bootstrap == null) {
            prefs.edit()
                .remove(KEY_LAST_BOOTSTRAP_JSON)
                .remove(KEY_LAST_BOOTSTRAP_CACHED_AT)
                .apply()
            return
        }
        // allowedRegionCodes and devices are not written, so getBootstrap always returns them as
        // empty lists.
        val payload = JSONObject()
            .put("userId", bootstrap.userId)
            .put("email", bootstrap.email)
            .put("entitlementsTier", bootstrap.entitlementsTier)
            .put("entitlementsStatus", bootstrap.entitlementsStatus)
            .put("premiumAccess", bootstrap.premiumAccess)
            .put("canIssueProfile", bootstrap.canIssueProfile)
            .put("trialEndsAt", bootstrap.trialEndsAt)
            .put("subscriptionEndsAt", bootstrap.subscriptionEndsAt)
            .put("activeProfileSummary", bootstrap.activeProfileSummary)
            .put("isAnonymous", bootstrap.isAnonymous)
            .put("isEarlyAccessMode", bootstrap.isEarlyAccessMode)
            .put("sessionExpiresAt", bootstrap.sessionExpiresAt)
            .put("planLabelRu", bootstrap.planLabelRu)
            .put("planLabelEn", bootstrap.planLabelEn)
            .put("planCode", bootstrap.planCode)
        // The payload and its timestamp go in one edit, so they are replaced together.
        prefs.edit()
            .putString(KEY_LAST_BOOTSTRAP_JSON, payload.toString())
            .putLong(KEY_LAST_BOOTSTRAP_CACHED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * 0 means nothing is cached; otherwise it is the System.currentTimeMillis value taken at save
     * time.
     */
    fun getBootstrapCachedAtEpochMs(): Long = prefs.getLong(KEY_LAST_BOOTSTRAP_CACHED_AT, 0L)

    /**
     * Missing booleans read as false; unreadable JSON yields null rather than an exception.
     */
    fun getBootstrap(): BackendBootstrap? {
        val raw = prefs.getString(KEY_LAST_BOOTSTRAP_JSON, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            BackendBootstrap(
                userId = json.optString("userId").takeIf { it.isNotBlank() },
                email = json.optString("email").takeIf { it.isNotBlank() },
                entitlementsTier = json.optString("entitlementsTier").takeIf { it.isNotBlank() },
                entitlementsStatus = json.optString("entitlementsStatus").takeIf { it.isNotBlank() },
                premiumAccess = json.optBoolean("premiumAccess"),
                canIssueProfile = json.optBoolean("canIssueProfile"),
                allowedRegionCodes = emptyList(),
                trialEndsAt = json.optNullableString("trialEndsAt"),
                subscriptionEndsAt = json.optNullableString("subscriptionEndsAt"),
                devices = emptyList(),
                activeProfileSummary = json.optString("activeProfileSummary").takeIf { it.isNotBlank() },
                isAnonymous = json.optBoolean("isAnonymous"),
                isEarlyAccessMode = json.optBoolean("isEarlyAccessMode"),
                sessionExpiresAt = json.optString("sessionExpiresAt").takeIf { it.isNotBlank() },
                planLabelRu = json.optNullableString("planLabelRu"),
                planLabelEn = json.optNullableString("planLabelEn"),
                planCode = json.optNullableString("planCode"),
            )
        }.getOrNull()
    }

    /**
     * Stores the pool under a key suffixed with the fingerprint and replaces only that
     * fingerprint's pool; the unsuffixed legacy key is left untouched.
     */
    fun saveBootstrapPool(fingerprint: String, pool: BootstrapPool) {
        val endpoints = JSONArray()
        pool.endpoints.forEach { endpoint ->
            endpoints.put(
                JSONObject()
                    .put("url", endpoint.url)
                    .put("label", endpoint.label)
                    .put("priority", endpoint.priority),
            )
        }
        val payload = JSONObject()
            .put("revision", pool.revision)
            .put("endpoints", endpoints)
        prefs.edit().putString(bootstrapPoolKey(fingerprint), payload.toString()).apply()
    }

    fun getBootstrapPool(fingerprint: String): BootstrapPool? {
        // Falls back to the pool stored under the key that predates per-fingerprint storage.
        val raw = prefs.getString(bootstrapPoolKey(fingerprint), null)
            ?: prefs.getString(KEY_BOOTSTRAP_POOL_JSON, null)
            ?: return null
        return runCatching {
            val json = JSONObject(raw)
            // This return exits getBootstrapPool itself, since runCatching is inline. A pool
            // without an endpoints array gives null, while an empty array gives a pool with no
            // endpoints.
            val endpoints = json.optJSONArray("endpoints") ?: return null
            val parsed = buildList {
                for (index in 0 until endpoints.length()) {
                    val item = endpoints.optJSONObject(index) ?: continue
                    val url = item.optString("url").trim().trimEnd('/')
                    if (url.isBlank()) continue
                    // A missing label becomes endpoint-<index>, using the raw array index that
                    // still counts skipped entries, so the third item is endpoint-2 even if the
                    // first was dropped. A missing priority becomes 100.
                    add(
                        BootstrapEndpoint(
                            url = url,
                            label = item.optString("label").takeIf { it.isNotBlank() } ?: "endpoint-$index",
                            priority = item.optInt("priority", 100),
                        ),
                    )
                }
            }
            // A blank or missing revision reads as "unknown".
            BootstrapPool(
                revision = json.optString("revision").takeIf { it.isNotBlank() } ?: "unknown",
                endpoints = parsed,
            )
        }.getOrNull()
    }

    /**
     * Saved only under the key for this fingerprint.
     */
    fun saveLastWorkingBootstrapUrl(fingerprint: String, url: String) {
        prefs.edit().putString(lastWorkingBootstrapUrlKey(fingerprint), url).apply()
    }

    /**
     * Prefers the URL saved for this fingerprint and falls back to the legacy unsuffixed key; null
     * when neither is set.
     */
    fun getLastWorkingBootstrapUrl(fingerprint: String): String? =
        prefs.getString(lastWorkingBootstrapUrlKey(fingerprint), null)
            ?: prefs.getString(KEY_LAST_WORKING_BOOTSTRAP_URL, null)

    /**
     * Example: fingerprint "f1" maps to "bootstrap_pool_json::f1"; changing this format orphans
     * pools saved under the old keys.
     */
    private fun bootstrapPoolKey(fingerprint: String): String = "$KEY_BOOTSTRAP_POOL_JSON::$fingerprint"

    private fun lastWorkingBootstrapUrlKey(fingerprint: String): String =
        "$KEY_LAST_WORKING_BOOTSTRAP_URL::$fingerprint"

    /**
     * Stored as one comma-joined string; an empty list removes the key rather than storing an
     * empty string.
     */
    fun saveRegionCodes(codes: List<String>) {
        if (codes.isEmpty()) {
            prefs.edit().remove(KEY_REGION_CODES).apply()
        } else {
            prefs.edit().putString(KEY_REGION_CODES, codes.joinToString(",")).apply()
        }
    }

    fun getRegionCodes(): List<String> {
        val raw = prefs.getString(KEY_REGION_CODES, null) ?: return emptyList()
        // Example: stored "de, nl,," reads back as [de, nl], since entries are trimmed and blanks
        // dropped; nothing stored gives an empty list.
        return raw.split(",").map(String::trim).filter(String::isNotBlank)
    }

    fun saveSelectedRegionKey(key: String?) {
        // Example: " DE " is stored as "de"; null or blank input removes the key.
        val normalized = key?.trim()?.lowercase().orEmpty()
        if (normalized.isBlank()) {
            prefs.edit().remove(KEY_SELECTED_REGION_KEY).apply()
            return
        }
        prefs.edit().putString(KEY_SELECTED_REGION_KEY, normalized).apply()
    }

    fun getSelectedRegionKey(): String? {
        val value = prefs.getString(KEY_SELECTED_REGION_KEY, null) ?: return null
        // Applies the same trim and lowercase as saveSelectedRegionKey and returns null for a
        // blank value.
        return value.trim().lowercase().takeIf { it.isNotBlank() }
    }

    /**
     * Returns null when the Settings lookup throws, yields null or blank, or equals
     * INVALID_ANDROID_ID. getInstallationId then falls back to a stored or generated id.
     */
    private fun resolveStableInstallationId(): String? {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
            ?.trim()
            ?.lowercase()
            .orEmpty()

        // The comparison happens after lowercasing, so the constant must stay lowercase to match.
        if (androidId.isBlank() || androidId == INVALID_ANDROID_ID) return null
        return "$INSTALLATION_ID_STABLE_PREFIX$androidId"
    }

    /**
     * Defaults to auto; saveTransportPreference stores any string as given, without checking it
     * against the three constants.
     */
    fun getTransportPreference(): String =
        prefs.getString(KEY_TRANSPORT_PREFERENCE, null) ?: TRANSPORT_PREFERENCE_AUTO

    fun saveTransportPreference(value: String) {
        prefs.edit().putString(KEY_TRANSPORT_PREFERENCE, value).apply()
    }

    /**
     * An empty string means no override is set.
     */
    fun getLanguageOverride(): String = prefs.getString(KEY_LANGUAGE_OVERRIDE, "") ?: ""

    fun saveLanguageOverride(tag: String) {
        prefs.edit().putString(KEY_LANGUAGE_OVERRIDE, tag).apply()
    }

    /**
     * Off unless explicitly enabled.
     */
    fun isCrashReportingEnabled(): Boolean =
        prefs.getBoolean(KEY_CRASH_REPORTING_ENABLED, false)

    fun saveCrashReportingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CRASH_REPORTING_ENABLED, enabled).apply()
    }

    /**
     * On by default until the user saves false.
     */
    fun isDiagnosticsTelemetryEnabled(): Boolean =
        prefs.getBoolean(KEY_DIAGNOSTICS_TELEMETRY_ENABLED, true)

    fun saveDiagnosticsTelemetryEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_DIAGNOSTICS_TELEMETRY_ENABLED, enabled).apply()
    }

    /**
     * Lists are stored as JSON arrays and the whole plan list under "items", timestamped in the
     * same edit as the payload.
     */
    fun savePlans(plans: List<BackendPlan>) {
        val items = JSONArray()
        plans.forEach { plan ->
            val allowed = JSONArray()
            plan.allowedPlatforms.forEach { allowed.put(it) }
            items.put(
                JSONObject()
                    .put("id", plan.id)
                    .put("code", plan.code)
                    .put("displayName", plan.displayName)
                    .put("deviceLimit", plan.deviceLimit)
                    .put("priceRub", plan.priceRub)
                    .put("allowedPlatforms", allowed)
                    .put("autoRenewable", plan.autoRenewable)
                    .put("trialDays", plan.trialDays)
                    .put("premiumAccess", plan.premiumAccess)
                    .put("sortOrder", plan.sortOrder)
                    .put("displayNameRu", plan.displayNameRu)
                    .put("displayNameEn", plan.displayNameEn)
                    .put("descriptionRu", JSONArray(plan.descriptionRu))
                    .put("descriptionEn", JSONArray(plan.descriptionEn))
                    .put("allRegions", plan.allRegions)
                    .put("regionCodes", JSONArray(plan.regionCodes))
                    .put("highlight", plan.highlight),
            )
        }
        val payload = JSONObject().put("items", items)
        prefs.edit()
            .putString(KEY_PLANS_JSON, payload.toString())
            .putLong(KEY_PLANS_CACHED_AT, System.currentTimeMillis())
            .apply()
    }

    fun getPlans(): List<BackendPlan>? {
        val raw = prefs.getString(KEY_PLANS_JSON, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            // Exits getPlans with null when the items array is missing; unreadable JSON also gives
            // null, while an array whose entries are all skipped gives an empty list.
            val arr = json.optJSONArray("items") ?: return null
            buildList {
                for (index in 0 until arr.length()) {
                    val obj = arr.optJSONObject(index) ?: continue
                    // Entries without a non-blank id or code are skipped.
                    val id = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
                    val code = obj.optString("code").takeIf { it.isNotBlank() } ?: continue
                    val allowedPlatforms = buildList {
                        val platforms = obj.optJSONArray("allowedPlatforms")
                        if (platforms != null) {
                            for (platformIndex in 0 until platforms.length()) {
                                val value = platforms.optString(platformIndex)
                                if (value.isNotBlank()) add(value)
                            }
                        }
                    }
                    // displayName falls back to code; missing numbers read as 0 and missing
                    // booleans as false.
                    add(
                        BackendPlan(
                            id = id,
                            code = code,
                            displayName = obj.optString("displayName").takeIf { it.isNotBlank() } ?: code,
                            deviceLimit = obj.optInt("deviceLimit"),
                            priceRub = obj.optInt("priceRub"),
                            allowedPlatforms = allowedPlatforms,
                            autoRenewable = obj.optBoolean("autoRenewable"),
                            trialDays = obj.optInt("trialDays"),
                            premiumAccess = obj.optBoolean("premiumAccess"),
                            sortOrder = obj.optInt("sortOrder"),
                            displayNameRu = obj.optNullableString("displayNameRu"),
                            displayNameEn = obj.optNullableString("displayNameEn"),
                            descriptionRu = stringList(obj.optJSONArray("descriptionRu")),
                            descriptionEn = stringList(obj.optJSONArray("descriptionEn")),
                            allRegions = obj.optBoolean("allRegions"),
                            regionCodes = stringList(obj.optJSONArray("regionCodes")),
                            highlight = obj.optNullableString("highlight"),
                        ),
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * 0 when plans were never cached.
     */
    fun getPlansCachedAtEpochMs(): Long = prefs.getLong(KEY_PLANS_CACHED_AT, 0L)

    fun wasCrashReportingPromptShown(): Boolean =
        prefs.getBoolean(KEY_CRASH_REPORTING_PROMPT_SHOWN, false)

    /**
     * One-way flag: nothing here resets it to false.
     */
    fun saveCrashReportingPromptShown() {
        prefs.edit().putBoolean(KEY_CRASH_REPORTING_PROMPT_SHOWN, true).apply()
    }

    fun isVpnDisclosureAccepted(): Boolean =
        prefs.getBoolean(KEY_VPN_DISCLOSURE_ACCEPTED, false)

    fun saveVpnDisclosureAccepted(accepted: Boolean) {
        prefs.edit().putBoolean(KEY_VPN_DISCLOSURE_ACCEPTED, accepted).apply()
    }

    /**
     * Copies the set, since the instance returned by getStringSet must not be modified.
     */
    fun getExcludedPackages(): Set<String> {
        val stored = prefs.getStringSet(KEY_EXCLUDED_PACKAGES, null) ?: return emptySet()
        return stored.toSet()
    }

    fun saveExcludedPackages(packages: Set<String>) {
        prefs.edit().putStringSet(KEY_EXCLUDED_PACKAGES, packages).apply()
    }

    /**
     * A blank stored id is treated as absent.
     */
    fun getSupportConversationId(): String? =
        prefs.getString(KEY_SUPPORT_CONVERSATION_ID, null)?.takeIf { it.isNotBlank() }

    fun saveSupportConversationId(id: String) {
        prefs.edit().putString(KEY_SUPPORT_CONVERSATION_ID, id).apply()
    }

    fun clearSupportConversationId() {
        prefs.edit().remove(KEY_SUPPORT_CONVERSATION_ID).apply()
    }

    /**
     * Blank or legacy stored values fall back to DEFAULT_FEED_SOURCE_URL, so the result is never
     * blank.
     */
    fun getFeedSourceUrl(): String =
        prefs.getString(KEY_FEED_SOURCE_URL, null)
            ?.takeIf { it.isNotBlank() }
            ?.takeUnless { it in LEGACY_FEED_SOURCE_URLS }
            ?: DEFAULT_FEED_SOURCE_URL

    fun saveFeedSourceUrl(url: String) {
        val normalized = url.trim()
        // A blank or legacy URL is not stored; the key is removed so getFeedSourceUrl returns the
        // default, and other values are stored trimmed.
        if (normalized.isBlank() || normalized in LEGACY_FEED_SOURCE_URLS) {
            prefs.edit().remove(KEY_FEED_SOURCE_URL).apply()
        } else {
            prefs.edit().putString(KEY_FEED_SOURCE_URL, normalized).apply()
        }
    }

    /**
     * These strings are the stored key names; renaming one makes previously saved data
     * unreachable.
     */
    private companion object {
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_EMAIL = "email"
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_SELECTED_DEVICE_ID = "selected_device_id"
        const val KEY_LAST_ISSUED_PROFILE_JSON = "last_issued_profile_json"
        const val KEY_LAST_BOOTSTRAP_JSON = "last_bootstrap_json"
        const val KEY_LAST_BOOTSTRAP_CACHED_AT = "last_bootstrap_cached_at"
        /**
         * Also the prefix of the per-fingerprint pool keys; the bare key is read only as a legacy
         * fallback.
         */
        const val KEY_BOOTSTRAP_POOL_JSON = "bootstrap_pool_json"
        /**
         * Same prefix scheme as KEY_BOOTSTRAP_POOL_JSON.
         */
        const val KEY_LAST_WORKING_BOOTSTRAP_URL = "last_working_bootstrap_url"
        const val KEY_REGION_CODES = "region_codes_csv"
        const val KEY_SELECTED_REGION_KEY = "selected_region_key"
        const val KEY_TRANSPORT_PREFERENCE = "transport_preference"
        const val KEY_LANGUAGE_OVERRIDE = "language_override"
        const val KEY_CRASH_REPORTING_ENABLED = "crash_reporting_enabled"
        const val KEY_CRASH_REPORTING_PROMPT_SHOWN = "crash_reporting_prompt_shown"
        const val KEY_DIAGNOSTICS_TELEMETRY_ENABLED = "diagnostics_telemetry_enabled"
        const val KEY_SUPPORT_CONVERSATION_ID = "support_conversation_id"
        const val KEY_FEED_SOURCE_URL = "feed_source_url"
        const val KEY_PLANS_JSON = "plans_json"
        const val KEY_PLANS_CACHED_AT = "plans_cached_at"
        const val DEFAULT_FEED_SOURCE_URL = "https://dzen.ru/news"

        // Feed sources that are no longer accepted; they are treated as unset.
        val LEGACY_FEED_SOURCE_URLS = setOf(
            "https://news.google.com/?hl=ru&gl=RU&ceid=RU:ru",
            "https://www.bbc.com/russian",
            "https://meduza.io/",
            "https://yandex.ru/news/",
        )
        /**
         * Prepended to the lowercased ANDROID_ID; generated ids use the different "android-"
         * prefix, so the two kinds can be told apart.
         */
        const val INSTALLATION_ID_STABLE_PREFIX = "android-device-"

        // ANDROID_ID value that is not unique per device and must not be used as an id.
        const val INVALID_ANDROID_ID = "9774d56d682e549c"
        const val KEY_VPN_DISCLOSURE_ACCEPTED = "vpn_disclosure_accepted"
        const val KEY_EXCLUDED_PACKAGES = "excluded_packages_set"
    }

}
