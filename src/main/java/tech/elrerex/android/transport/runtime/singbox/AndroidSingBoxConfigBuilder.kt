/*
 * Converts an Xray-style client config JSON into a sing-box config string for Android, for either
 * a VLESS Reality or a VLESS WebSocket transport. buildDraft reads the server, port, user id and
 * flow from the outbound tagged "proxy" and picks a TUN MTU from the network snapshot. It then
 * passes a variant-specific proxy outbound to buildBaseConfig, which adds DNS servers, a TUN
 * inbound, a loopback mixed inbound tagged self-check-in, a direct outbound and routing rules. The
 * other helpers manage that self-check inbound's port: they probe for a free port when building,
 * list ports to retry, recognise an address-in-use start error, and rewrite or read the port in an
 * already-built config. The object keeps no mutable state, so calls need no particular order.
 */
package tech.elrerex.android.transport.runtime.singbox

import android.os.Build
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.runtime.singbox.AndroidNetworkConditionSnapshot.NetworkClass

object AndroidSingBoxConfigBuilder {
    // Per-network fixed TUN MTU: Wi-Fi / Ethernet 1400, cellular / other 1280. Below API 31 the
    // conservative 1280 is always used.
    const val WIFI_TUN_MTU = 1400
    const val CELLULAR_TUN_MTU = 1280

    /**
     * The chosen value goes both into the TUN inbound's mtu and into the draft's effectiveMtu. The
     * when has no else branch, so it must cover every NetworkClass value, and any new value has to
     * be mapped here before the code compiles.
     */
    private fun resolveTunMtu(networkConditions: AndroidNetworkConditionSnapshot): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return CELLULAR_TUN_MTU
        return when (networkConditions.networkClass) {
            NetworkClass.WIFI,
            NetworkClass.ETHERNET,
            -> WIFI_TUN_MTU
            NetworkClass.CELLULAR,
            NetworkClass.OTHER,
            -> CELLULAR_TUN_MTU
        }
    }
    /**
     * This equals the first port of the curated range. It is the fallback for both
     * resolveSelfCheckPort and readSelfCheckPort.
     */
    const val SELF_CHECK_MIXED_PORT = 39081

    // The self-check mixed inbound binds a dedicated local port from this curated range.
    val SELF_CHECK_PORT_CANDIDATES: IntRange = 39081..39096

    // Range for the randomized fallback self-check ports.
    val SELF_CHECK_FALLBACK_PORT_RANGE: IntRange = 20000..60000

    // Walk caps: 4 curated candidates + 8 randomized fallbacks.
    const val SELF_CHECK_FIXED_WALK_LIMIT: Int = 4
    const val SELF_CHECK_FALLBACK_CANDIDATE_COUNT: Int = 8

    /**
     * Order of ports to try binding for `self-check-in`.
     * The first [SELF_CHECK_FIXED_WALK_LIMIT] entries are [firstGuess] followed by the curated
     * range [SELF_CHECK_PORT_CANDIDATES]; the last [SELF_CHECK_FALLBACK_CANDIDATE_COUNT] entries
     * are drawn at random from [SELF_CHECK_FALLBACK_PORT_RANGE].
     */
    fun selfCheckPortWalkOrder(
        firstGuess: Int,
        random: Random = Random.Default,
    ): List<Int> {
        // firstGuess first, then the rest of the curated range; only the first
        // FIXED_WALK_LIMIT entries are kept.
        val curatedRotation =
            (listOf(firstGuess) + SELF_CHECK_PORT_CANDIDATES.filter { it != firstGuess })
                .take(SELF_CHECK_FIXED_WALK_LIMIT)
        // Seeding the set with the curated ports means no random fallback can repeat a curated
        // port or another fallback. For example, firstGuess 39090 gives the curated part [39090,
        // 39081, 39082, 39083]. A firstGuess outside the range, such as 50000, gives [50000,
        // 39081, 39082, 39083].
        val seen = curatedRotation.toMutableSet()
        val fallback = mutableListOf<Int>()
        var attempts = 0
        // Bounded loop: the attempt cap guards against repeated clashes with `seen`.
        while (fallback.size < SELF_CHECK_FALLBACK_CANDIDATE_COUNT && attempts < 64) {
            attempts++
            val candidate =
                random.nextInt(
                    SELF_CHECK_FALLBACK_PORT_RANGE.first,
                    SELF_CHECK_FALLBACK_PORT_RANGE.last + 1,
                )
            if (seen.add(candidate)) {
                fallback += candidate
            }
        }
        return curatedRotation + fallback
    }

    /**
     * Whether a start error [message] reports that the self-check inbound's address is already
     * in use.
     */
    fun isSelfCheckPortCollision(message: String?): Boolean {
        if (message == null) return false
        // Matching is case-insensitive, and both the inbound tag and one of the two phrases must
        // appear. An address-in-use error that names another inbound therefore returns false.
        val normalized = message.lowercase()
        return normalized.contains("self-check-in") &&
            (normalized.contains("address already in use") || normalized.contains("address in use"))
    }

    /**
     * Rebuild [configJson] with `inbounds[tag=self-check-in].listen_port = port`. Returns the
     * original config when the JSON cannot be parsed or the inbound is missing.
     */
    fun withSelfCheckPort(
        configJson: String,
        port: Int,
    ): String =
        runCatching {
            // A JSON parse error, or any other failure inside runCatching, yields the input string
            // unchanged.
            val root = JSONObject(configJson)
            // A config with no inbounds array is returned exactly as given, not re-serialized.
            val inbounds = root.optJSONArray("inbounds") ?: return@runCatching configJson
            for (index in 0 until inbounds.length()) {
                val candidate = inbounds.optJSONObject(index) ?: continue
                if (candidate.optString("tag") == "self-check-in") {
                    // This overwrites any existing listen_port. Only the first inbound tagged
                    // self-check-in is changed, because the method returns right after.
                    candidate.put("listen_port", port)
                    return@runCatching root.toString()
                }
            }
            configJson
        }.getOrElse { configJson }

    /**
     * Probe [SELF_CHECK_PORT_CANDIDATES] in order, returning the first port that can be bound on
     * 127.0.0.1, or [SELF_CHECK_MIXED_PORT] when none is free.
     */
    fun resolveSelfCheckPort(): Int =
        SELF_CHECK_PORT_CANDIDATES.firstOrNull { candidate ->
            runCatching {
                // The socket is closed as soon as the bind succeeds, so a port is only known to
                // have been free at probe time. Unlike the walk order, this probe tries all 16
                // ports of the curated range.
                ServerSocket().use { socket ->
                    socket.bind(
                        InetSocketAddress(InetAddress.getByName("127.0.0.1"), candidate),
                    )
                }
                true
            }.getOrDefault(false)
        } ?: SELF_CHECK_MIXED_PORT

    /**
     * Read the self-check mixed listener port from an already-built [configJson].
     *
     * Falls back to [SELF_CHECK_MIXED_PORT] when the config is unparsable, the inbound is
     * missing or it has no positive port.
     */
    fun readSelfCheckPort(configJson: String): Int =
        runCatching {
            val root = JSONObject(configJson)
            val inbounds = root.optJSONArray("inbounds") ?: return@runCatching SELF_CHECK_MIXED_PORT
            for (index in 0 until inbounds.length()) {
                val candidate = inbounds.optJSONObject(index) ?: continue
                if (candidate.optString("tag") == "self-check-in") {
                    // A matching inbound with a missing or non-positive port does not end the
                    // search: the loop moves on to any later self-check-in entry before using the
                    // fallback.
                    val port = candidate.optInt("listen_port", 0)
                    if (port > 0) return@runCatching port
                }
            }
            SELF_CHECK_MIXED_PORT
        }.getOrElse { SELF_CHECK_MIXED_PORT }

    /**
     * Failures are thrown, not defaulted. Malformed JSON makes the JSONObject constructor throw,
     * and every required field that is absent fails through error() with an IllegalStateException.
     * Only the first vnext server and its first user are read. Every call probes for a self-check
     * port, through buildBaseConfig.
     */
    fun buildDraft(
        rawClientConfigJson: String,
        transportVariant: AndroidTransportVariant,
        networkConditions: AndroidNetworkConditionSnapshot = AndroidNetworkConditionSnapshot.UNKNOWN,
    ): AndroidSingBoxDraftConfig {
        val source = JSONObject(rawClientConfigJson)
        // A missing outbounds array is reported with the same message as a missing proxy outbound.
        val outbounds = source.optJSONArray("outbounds") ?: error("xray proxy outbound is missing")
        val proxyOutbound =
            outbounds.firstObjectOrNull { candidate ->
                candidate.optString("tag") == "proxy"
            } ?: error("xray proxy outbound is missing")
        val settings = proxyOutbound.optJSONObject("settings") ?: error("xray vnext entry is missing")
        val vnext = settings.optJSONArray("vnext") ?: error("xray vnext entry is missing")
        val server = vnext.optJSONObject(0) ?: error("xray vnext entry is missing")
        val users = server.optJSONArray("users") ?: error("xray user entry is missing")
        val user = users.optJSONObject(0) ?: error("xray user entry is missing")

        val serverAddress =
            server.optString("address").takeIf(String::isNotBlank)
                ?: error("xray server address is missing")
        // optInt gives 0 for a missing key, so the positive check rejects an absent port as well
        // as zero or negative values.
        val serverPort =
            server
                .optInt("port")
                .takeIf { it > 0 }
                ?: error("xray server port is missing")
        val uuid =
            user.optString("id").takeIf(String::isNotBlank)
                ?: error("xray user id is missing")
        // Flow is optional: a blank or missing value becomes null, and the Reality outbound then
        // leaves out its flow key. The WebSocket variant never uses flow.
        val flow =
            user
                .optString("flow")
                .takeIf(String::isNotBlank)

        val tunMtu = resolveTunMtu(networkConditions)
        // An absent streamSettings becomes an empty object. The Reality path then fails because
        // realitySettings is missing, while the WebSocket path falls back to its defaults.
        val streamSettings = proxyOutbound.optJSONObject("streamSettings") ?: JSONObject()
        val draftConfig =
            when (transportVariant) {
                AndroidTransportVariant.VLESS_REALITY ->
                    buildRealityConfig(
                        serverAddress = serverAddress,
                        serverPort = serverPort,
                        uuid = uuid,
                        flow = flow,
                        streamSettings = streamSettings,
                        tunMtu = tunMtu,
                    )

                AndroidTransportVariant.VLESS_WS ->
                    buildWebSocketConfig(
                        serverAddress = serverAddress,
                        serverPort = serverPort,
                        uuid = uuid,
                        streamSettings = streamSettings,
                        tunMtu = tunMtu,
                    )
            }

        // The draft carries the server, MTU and network class alongside the JSON, so callers can
        // read them without parsing the config.
        return AndroidSingBoxDraftConfig(
            transportVariant = transportVariant,
            serverAddress = serverAddress,
            serverPort = serverPort,
            effectiveMtu = tunMtu,
            networkClass = networkConditions.networkClass,
            json = draftConfig.toString(),
        )
    }

    private fun buildRealityConfig(
        serverAddress: String,
        serverPort: Int,
        uuid: String,
        flow: String?,
        streamSettings: JSONObject,
        tunMtu: Int,
    ): JSONObject {
        // The serverName, publicKey and shortId fields are required, and each fails separately if
        // blank. Only fingerprint has a default, "chrome", which is placed in the utls block.
        val realitySettings = streamSettings.optJSONObject("realitySettings") ?: error("xray reality settings are missing")
        val serverName = realitySettings.optString("serverName").takeIf(String::isNotBlank) ?: error("xray reality serverName is missing")
        val publicKey = realitySettings.optString("publicKey").takeIf(String::isNotBlank) ?: error("xray reality publicKey is missing")
        val shortId = realitySettings.optString("shortId").takeIf(String::isNotBlank) ?: error("xray reality shortId is missing")
        val fingerprint = realitySettings.optString("fingerprint").takeIf(String::isNotBlank) ?: "chrome"

        return buildBaseConfig(
            proxyOutbound =
                JSONObject()
                    .put("type", "vless")
                    .put("tag", "proxy")
                    .put("server", serverAddress)
                    .put("server_port", serverPort)
                    .put("uuid", uuid)
                    .apply {
                        if (flow != null) {
                            put("flow", flow)
                        }
                    }.put(
                        "tls",
                        JSONObject()
                            .put("enabled", true)
                            .put("server_name", serverName)
                            .put(
                                "utls",
                                JSONObject()
                                    .put("enabled", true)
                                    .put("fingerprint", fingerprint),
                            ).put(
                                "reality",
                                JSONObject()
                                    .put("enabled", true)
                                    .put("public_key", publicKey)
                                    .put("short_id", shortId),
                            ),
                    ),
            tunMtu = tunMtu,
        )
    }

    private fun buildWebSocketConfig(
        serverAddress: String,
        serverPort: Int,
        uuid: String,
        streamSettings: JSONObject,
        tunMtu: Int,
    ): JSONObject {
        // Every WebSocket field is optional. A missing wsSettings or headers object becomes empty,
        // and a blank path becomes "/".
        val wsSettings = streamSettings.optJSONObject("wsSettings") ?: JSONObject()
        val headers = wsSettings.optJSONObject("headers") ?: JSONObject()
        val host = headers.optString("Host").takeIf(String::isNotBlank)
        val path = wsSettings.optString("path").takeIf(String::isNotBlank) ?: "/"
        // TLS is enabled only when security is "tls" in any letter case. Any other value, or none,
        // produces an outbound without a tls block, and tlsSettings is then ignored.
        val tlsEnabled = streamSettings.optString("security").equals("tls", ignoreCase = true)
        val tlsSettings = streamSettings.optJSONObject("tlsSettings")
        val tlsServerName = tlsSettings?.optString("serverName")?.takeIf(String::isNotBlank)

        return buildBaseConfig(
            proxyOutbound =
                JSONObject()
                    .put("type", "vless")
                    .put("tag", "proxy")
                    .put("server", serverAddress)
                    .put("server_port", serverPort)
                    .put("uuid", uuid)
                    .put(
                        "transport",
                        JSONObject()
                            .put("type", "ws")
                            .put("path", path)
                            .put(
                                "headers",
                                JSONObject().apply {
                                    // The headers object is always written, and it stays empty
                                    // when no Host header was given.
                                    if (host != null) {
                                        put("Host", host)
                                    }
                                },
                            ),
                    ).apply {
                        if (tlsEnabled) {
                            put(
                                "tls",
                                JSONObject()
                                    .put("enabled", true)
                                    .put("server_name", tlsServerName ?: host ?: serverAddress),
                            )
                        }
                    },
            tunMtu = tunMtu,
        )
    }

    /**
     * Tags here must match the names used elsewhere. withSelfCheckPort and readSelfCheckPort look
     * for "self-check-in", route.final sends unmatched traffic to "proxy", and the dns-system
     * server detours through "direct". Renaming any tag breaks those links. The route's rules
     * first sniff traffic and then hijack DNS-protocol packets.
     */
    private fun buildBaseConfig(
        proxyOutbound: JSONObject,
        tunMtu: Int,
    ): JSONObject =
        JSONObject()
            .put(
                "log",
                JSONObject()
                    .put("level", "info"),
            ).put("dns", buildDnsConfig())
            .put(
                "inbounds",
                JSONArray()
                    .put(
                        JSONObject()
                            .put("type", "tun")
                            .put("tag", "tun-in")
                            .put(
                                "address",
                                JSONArray()
                                    .put("172.19.0.1/30")
                                    .put("fdfe:dcba:9876::1/126"),
                            ).put("mtu", tunMtu)
                            .put("auto_route", true)
                            .put("strict_route", true)
                            .put("stack", "system"),
                    ).put(
                        JSONObject()
                            .put("type", "mixed")
                            .put("tag", "self-check-in")
                            .put("listen", "127.0.0.1")
                            .put("listen_port", resolveSelfCheckPort()),
                    ),
            ).put(
                "outbounds",
                JSONArray()
                    .put(proxyOutbound)
                    .put(
                        JSONObject()
                            .put("type", "direct")
                            .put("tag", "direct"),
                    ),
            ).put(
                "route",
                JSONObject()
                    .put("final", "proxy")
                    .put("auto_detect_interface", true)
                    .put("override_android_vpn", true)
                    .put("default_domain_resolver", "dns-primary")
                    .put(
                        "rules",
                        JSONArray()
                            .put(
                                JSONObject()
                                    .put("action", "sniff"),
                            ).put(
                                JSONObject()
                                    .put("protocol", "dns")
                                    .put("action", "hijack-dns"),
                            ),
                    ),
            )

    // dns-primary (the route's default domain resolver) is Cloudflare DoH; the 8.8.8.8 / 9.9.9.9
    // DoH entries and dns-system (the `local` transport via the direct outbound) are extra servers.
    private fun buildDnsConfig(): JSONObject =
        JSONObject()
            .put(
                "servers",
                JSONArray()
                    .put(
                        JSONObject()
                            .put("tag", "dns-primary")
                            .put("address", "https://1.1.1.1/dns-query"),
                    ).put(
                        JSONObject()
                            .put("tag", "dns-google-doh")
                            .put("address", "https://8.8.8.8/dns-query"),
                    ).put(
                        JSONObject()
                            .put("tag", "dns-quad9-doh")
                            .put("address", "https://9.9.9.9/dns-query"),
                    ).put(
                        JSONObject()
                            .put("tag", "dns-system")
                            .put("address", "local")
                            .put("detour", "direct"),
                    ),
            ).put("strategy", "prefer_ipv4")
            .put("final", "dns-primary")

    /**
     * Entries that are not JSON objects are skipped instead of failing, and the first object that
     * matches the predicate wins.
     */
    private fun JSONArray.firstObjectOrNull(predicate: (JSONObject) -> Boolean): JSONObject? {
        for (index in 0 until length()) {
            val candidate = optJSONObject(index) ?: continue
            if (predicate(candidate)) return candidate
        }
        return null
    }
}
