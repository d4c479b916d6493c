/*
 * Registers an email and password account with a single /auth/register POST, without transient
 * retry. It maps the reply to BackendRegisterResult and throws status 500 when no user id comes
 * back.
 */
package tech.elrerex.android.backend

import java.net.HttpURLConnection
import java.util.Locale

import org.json.JSONObject

internal suspend fun BackendApiClient.register(
    email: String,
    password: String,
    installationId: String?,
): BackendRegisterResult {
    val body = JSONObject()
        .put("email", email.trim())
        .put("password", password)
    // The captcha token is added only when the resolver returns a value.
    BackendConfig.resolveCaptchaToken()?.let { captchaToken ->
        body.put("captchaToken", captchaToken)
    }
    if (!installationId.isNullOrBlank()) {
        body.put("installationId", installationId)
    }
    val response = requestJson(
        path = "/auth/register",
        method = "POST",
        body = body,
    )
    val payload = response.optJSONObject("data") ?: response
    val user = payload.optJSONObject("user")
        ?: throw BackendApiException("Register did not return a user id", HttpURLConnection.HTTP_INTERNAL_ERROR)
    // When the server omits the email, the trimmed, lowercased input is used, e.g. " User@Host "
    // gives "user@host". requiresEmailVerification defaults to true.
    return BackendRegisterResult(
        userId = user.optString("id").takeIf { it.isNotBlank() }
            ?: throw BackendApiException("Register did not return a user id", HttpURLConnection.HTTP_INTERNAL_ERROR),
        email = user.optString("email")
            .takeIf { it.isNotBlank() }
            ?: email.trim().lowercase(Locale.ROOT),
        requiresEmailVerification = payload.optBoolean("requiresEmailVerification", true),
    )
}
