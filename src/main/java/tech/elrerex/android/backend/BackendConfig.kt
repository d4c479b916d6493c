package tech.elrerex.android.backend

import java.util.Locale
import tech.elrerex.android.BuildConfig

object BackendConfig {
    /**
     * The setting that points the client at this machine (e.g. the backend stand-in on
     * 127.0.0.1): System property "elrerex.backend.url"; null when unset or blank.
     */
    val localBaseUrl: String?
        get() = System.getProperty("elrerex.backend.url")?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }

    /** The local setting when given, else the address chosen by the build's API_ENV. */
    val apiBaseUrl: String
        get() = localBaseUrl ?: envApiBaseUrl
    private val envApiBaseUrl: String
    val isStagingBuild: Boolean
    const val ANDROID_CLIENT_TYPE = "android-mobile"

    // Дефолтные адреса backend для production и staging.
    private const val DEFAULT_PRODUCTION_API_BASE_URL: String = "https://api.vpn-service.example"
    private const val DEFAULT_STAGING_API_BASE_URL: String = "https://staging-api.vpn-service.example"

    fun productionApiBaseUrl(): String = DEFAULT_PRODUCTION_API_BASE_URL

    /**
     * Static last-known-good backend URLs.
     */
    val embeddedReserveBaseUrls: List<String>

    init {
        // Any value other than "staging", including empty or unknown ones, falls back to
        // production.
        envApiBaseUrl = when (BuildConfig.API_ENV) {
            "staging" -> DEFAULT_STAGING_API_BASE_URL
            else -> DEFAULT_PRODUCTION_API_BASE_URL
        }
        isStagingBuild =
            BuildConfig.API_ENV == "staging" ||
            envApiBaseUrl.equals(DEFAULT_STAGING_API_BASE_URL, ignoreCase = true)
        // No reserve URLs are embedded; this list is always empty.
        embeddedReserveBaseUrls = emptyList()
    }

    /**
     * Фиксированный dummy token Cloudflare Turnstile для локального и
     * staging backend (localhost, 127.0.0.1, staging-api).
     * Возвращает `null` для остальных адресов.
     */
    fun resolveCaptchaToken(): String? {
        // Root locale keeps lowercasing independent of the device language.
        val url = apiBaseUrl.lowercase(Locale.ROOT)
        // These are plain substring checks, so each marker may appear anywhere in the URL.
        val isLocalDev =
            url.contains("localhost") ||
            url.contains("127.0.0.1") ||
            url.contains("staging-api.vpn-service.example")
        return if (isLocalDev) {
            "XXXX.DUMMY.TOKEN.XXXX"
        } else {
            null
        }
    }
}
