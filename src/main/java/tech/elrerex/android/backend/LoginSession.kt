/*
 * Logs in with email and password, adds a captcha token when one resolves, and builds a
 * BackendSession from the response.
 */
package tech.elrerex.android.backend

import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun BackendApiClient.login(email: String, password: String): BackendSession {
    val payload = JSONObject()
        .put("email", email.trim())
        .put("password", password)

    val captchaToken = BackendConfig.resolveCaptchaToken()
    if (captchaToken != null) {
        payload.put("captchaToken", captchaToken)
    }

    val response = requestJsonResponse(
        path = "/auth/login",
        method = "POST",
        body = payload,
    )
    val json = response.json.optJSONObject("data") ?: response.json
    val user = json.optJSONObject("user")

    // The token comes from the body's "sessionToken" first and falls back to the Set-Cookie
    // headers; if both are blank, login throws with code 500 before anything is stored.
    val sessionToken =
        json.optString("sessionToken").takeIf { it.isNotBlank() }
            ?: extractSessionTokenFromSetCookie(response.headers)

    if (sessionToken.isNullOrBlank()) {
        throw BackendApiException("Login did not return a session token", 500)
    }

    val session = BackendSession(
        sessionToken = sessionToken,
        userId = user?.optString("id")?.takeIf { it.isNotBlank() },
        email = user?.optString("email")?.takeIf { it.isNotBlank() },
    )

    // The session is saved before the background warmup starts, and the launch does not delay the
    // return.
    storage.saveSession(session)
    // Warm up the bootstrap pool and pre-issue a profile in the background; failures are ignored.
    warmupScope.launch {
        runCatching { fetchBootstrapPoolWarmup() }
        runCatching { issueProfile("VLESS_REALITY") }
    }
    return session
}
