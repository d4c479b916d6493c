/*
 * Posts a caller-built profile issue body to "/app/profile/issue" and returns the raw JSON
 * response.
 */
package tech.elrerex.android.backend

import org.json.JSONObject

internal suspend fun BackendApiClient.requestIssueProfileJson(body: JSONObject): JSONObject =
    requestJsonWithTransientRetry(
        path = "/app/profile/issue",
        method = "POST",
        body = body,
    )
