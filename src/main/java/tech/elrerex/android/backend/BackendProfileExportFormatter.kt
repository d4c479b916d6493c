package tech.elrerex.android.backend

import android.net.Uri
import org.json.JSONObject

object BackendProfileExportFormatter {
    data class ExportPayload(
        val connectionUri: String?,
        val connectionLabel: String,
        val clientConfigJson: String?,
    )

    /**
     * The label uses raw fields, e.g. transport VLESS_WS, region DE, host a.example and port 443
     * give "VLESS_WS DE a.example:443"; a blank config JSON becomes null.
     */
    fun build(profile: BackendIssuedProfile): ExportPayload =
        ExportPayload(
            connectionUri = buildConnectionUri(profile),
            connectionLabel = "${profile.transport} ${profile.regionCode} ${profile.host}:${profile.port}",
            clientConfigJson = profile.clientConfigJson?.takeIf { it.isNotBlank() },
        )

    private fun buildConnectionUri(profile: BackendIssuedProfile): String? {
        val clientId = extractClientId(profile.clientConfigJson) ?: return null
        val authority = "$clientId@${profile.host}:${profile.port}"
        val builder = Uri.Builder()
            .scheme("vless")
            .encodedAuthority(authority)

        when (profile.transport) {
            "VLESS_REALITY" -> {
                builder.appendQueryParameter("type", "tcp")
                builder.appendQueryParameter("encryption", "none")
                builder.appendQueryParameter("security", "reality")
                // A REALITY link needs the server public key, so its absence yields no link; a
                // missing short id still emits an empty sid, and the fingerprint falls back to
                // chrome.
                builder.appendQueryParameter("pbk", profile.serverPublicKey ?: return null)
                builder.appendQueryParameter("sid", profile.realityShortId.orEmpty())
                builder.appendQueryParameter("sni", normalizeRealityServerName(profile))
                builder.appendQueryParameter("fp", profile.realityFingerprint ?: "chrome")
                profile.realityFlow?.takeIf { it.isNotBlank() }?.let { flow ->
                    builder.appendQueryParameter("flow", flow)
                }
            }

            "VLESS_WS" -> {
                builder.appendQueryParameter("type", "ws")
                builder.appendQueryParameter("encryption", "none")
                // TLS is inferred from a non-blank SNI, which is also sent as the host parameter;
                // only a null path defaults to /vless.
                val tlsEnabled = !profile.sni.isNullOrBlank()
                builder.appendQueryParameter("security", if (tlsEnabled) "tls" else "none")
                profile.sni?.takeIf { it.isNotBlank() }?.let { sni ->
                    builder.appendQueryParameter("sni", sni)
                    builder.appendQueryParameter("host", sni)
                }
                builder.appendQueryParameter("path", profile.path ?: "/vless")
            }

            else -> return null
        }

        // The display name becomes the fragment, e.g. "ElreRex DE REALITY" encodes to
        // "ElreRex%20DE%20REALITY".
        val encodedName = Uri.encode(connectionName(profile))
        return "${builder.build()}#$encodedName"
    }

    /**
     * Blank parts are dropped, so an empty region code gives "ElreRex WS".
     */
    private fun connectionName(profile: BackendIssuedProfile): String =
        listOf("ElreRex", profile.regionCode, profile.transport.removePrefix("VLESS_"))
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /**
     * Prefers the REALITY target minus a trailing port, so "site.example:443" gives
     * "site.example", then the SNI, then the host.
     */
    private fun normalizeRealityServerName(profile: BackendIssuedProfile): String =
        profile.realityTarget
            ?.takeIf { it.isNotBlank() }
            ?.replace(Regex(":\\d+$"), "")
            ?: profile.sni
            ?: profile.host

    private fun extractClientId(clientConfigJson: String?): String? {
        if (clientConfigJson.isNullOrBlank()) return null
        // Malformed JSON makes the JSONObject constructor throw, and that exception propagates out
        // of build.
        val root = JSONObject(clientConfigJson)
        val outbounds = root.optJSONArray("outbounds") ?: return null
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(index) ?: continue
            // Returns the first non-blank user id found across vless outbounds, their vnext
            // servers and their users in order; optString gives an empty string for a missing id,
            // which is skipped.
            if (outbound.optString("protocol") != "vless") continue
            val vnext = outbound.optJSONObject("settings")?.optJSONArray("vnext") ?: continue
            for (serverIndex in 0 until vnext.length()) {
                val server = vnext.optJSONObject(serverIndex) ?: continue
                val users = server.optJSONArray("users") ?: continue
                for (userIndex in 0 until users.length()) {
                    val user = users.optJSONObject(userIndex) ?: continue
                    val id = user.optString("id")
                    if (id.isNotBlank()) return id
                }
            }
        }
        return null
    }
}
