/*
 * Starts a billing checkout with one POST to /billing/checkout, without transient retry, and
 * returns the payment id and confirmation URL.
 */
package tech.elrerex.android.backend

import java.net.HttpURLConnection

import org.json.JSONObject

internal suspend fun BackendApiClient.startCheckout(
    planCode: String,
    idempotencyKey: String,
): BackendCheckoutResult {
    val body = JSONObject()
        .put("planCode", planCode)
        .put("idempotencyKey", idempotencyKey)
    val response = requestJson(
        path = "/billing/checkout",
        method = "POST",
        body = body,
    )
    val payload = response.optJSONObject("data") ?: response
    // A missing paymentId or confirmationUrl throws status 500; amountRub defaults to 0. The
    // caller's idempotencyKey is sent unchanged.
    return BackendCheckoutResult(
        paymentId = payload.optString("paymentId").takeIf { it.isNotBlank() }
            ?: throw BackendApiException("Checkout did not return paymentId", HttpURLConnection.HTTP_INTERNAL_ERROR),
        confirmationUrl = payload.optString("confirmationUrl").takeIf { it.isNotBlank() }
            ?: throw BackendApiException("Checkout did not return confirmationUrl", HttpURLConnection.HTTP_INTERNAL_ERROR),
        amountRub = payload.optInt("amountRub", 0),
    )
}
