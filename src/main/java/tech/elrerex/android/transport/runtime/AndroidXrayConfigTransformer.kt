/*
 * Rewrites a client JSON config string three ways: a local proxy config with fixed loopback ports,
 * a self-check variant of that config with other ports, and a TUN config with a fixed inbound, DNS
 * and routing. Each entry point parses the string with org.json, edits the objects in place and
 * returns the serialized result, so a malformed string throws JSONException to the caller.
 * toSelfCheckConfig starts from toProxyRuntimeConfig's output, and the TUN path copies the routing
 * block before rewriting its rules.
 */
package tech.elrerex.android.transport.runtime

import org.json.JSONArray
import org.json.JSONObject
import tech.elrerex.android.transport.model.AndroidTransportVariant

internal object AndroidXrayConfigTransformer {
    /**
     * These are public so the tunnel engine can report the same ports that are written into the
     * config here.
     */
    const val RUNTIME_SOCKS_PORT: Int = 39080
    const val RUNTIME_HTTP_PORT: Int = 39081
    /**
     * Separate ports for the pre-start self-check, so its inbounds do not share 39080/39081 with
     * the runtime inbounds.
     */
    private const val SELF_CHECK_SOCKS_PORT: Int = 19080
    private const val SELF_CHECK_HTTP_PORT: Int = 19081

    fun toProxyRuntimeConfig(rawClientConfigJson: String): String {
        val config = JSONObject(rawClientConfigJson)
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        for (index in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(index) ?: continue
            when (inbound.optString("protocol")) {
                "socks" -> inbound.put("port", RUNTIME_SOCKS_PORT)
                "http" -> inbound.put("port", RUNTIME_HTTP_PORT)
            }
            inbound.put("listen", "127.0.0.1")
        }
        // put returns the object, so the elvis branch runs only when no log object exists, and an
        // existing log keeps its other keys.
        config.optJSONObject("log")?.put("loglevel", "warning")
            ?: config.put("log", JSONObject().put("loglevel", "warning"))
        return config.toString()
    }

    fun toSelfCheckConfig(rawClientConfigJson: String): String {
        // Starts from the proxy runtime output, so loopback binding and log level are already set
        // and only the socks and http ports change, e.g. a socks inbound goes from 39080 to 19080.
        val config = JSONObject(toProxyRuntimeConfig(rawClientConfigJson))
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        for (index in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(index) ?: continue
            when (inbound.optString("protocol")) {
                "socks" -> inbound.put("port", SELF_CHECK_SOCKS_PORT)
                "http" -> inbound.put("port", SELF_CHECK_HTTP_PORT)
            }
        }
        return config.toString()
    }

    fun toTunConfig(rawClientConfigJson: String, transportVariant: AndroidTransportVariant): String {
        val config = JSONObject(rawClientConfigJson)
        // All existing inbounds are replaced by the single tun-in inbound, routing is rebuilt to
        // point at it, and any dns block is overwritten.
        config.put("inbounds", buildTunInbounds())
        config.put("routing", transformRouting(config.optJSONObject("routing")))
        config.put("dns", buildDnsConfig())
        config.optJSONObject("log")?.put("loglevel", "warning")
            ?: config.put("log", JSONObject().put("loglevel", "warning"))
        // The remarks value carries the enum constant name, e.g. VLESS_WS.
        config.put("remarks", "ElreRex ${transportVariant.name}")
        return config.toString()
    }

    private fun buildTunInbounds(): JSONArray {
        return JSONArray().put(
            JSONObject()
                .put("tag", "tun-in")
                .put("port", 0)
                .put("protocol", "tun")
                .put(
                    "sniffing",
                    JSONObject()
                        .put("enabled", true)
                        .put("destOverride", JSONArray().put("http").put("tls").put("quic")),
                )
                .put(
                    "settings",
                    JSONObject()
                        .put("name", "xray0")
                        .put("MTU", 1500)
                        .put("address", JSONArray().put("10.7.0.2/32").put("fd66:66:66::2/128"))
                        .put("gateway", JSONArray().put("10.7.0.1").put("fd66:66:66::1"))
                        .put("stack", "system")
                        .put("autoRoute", false)
                        .put("strictRoute", false)
                        .put("userLevel", 0),
                ),
        )
    }

    private fun buildDnsConfig(): JSONObject {
        return JSONObject()
            .put("servers", JSONArray().put("1.1.1.1").put("8.8.8.8").put("localhost"))
            .put("queryStrategy", "UseIP")
    }

    private fun transformRouting(existing: JSONObject?): JSONObject {
        // Round-tripping through a string gives a separate copy, so edits here never touch the
        // caller's routing object; null yields an empty routing.
        val routing = existing?.let { JSONObject(it.toString()) } ?: JSONObject()
        val existingRules = routing.optJSONArray("rules")
        val transformedRules = JSONArray()

        if (existingRules != null) {
            for (index in 0 until existingRules.length()) {
                val rule = existingRules.optJSONObject(index) ?: continue
                val copiedRule = JSONObject(rule.toString())
                // A rule that named an inbound is retargeted to tun-in, because the original
                // inbounds were replaced; rules without inboundTag pass through unchanged.
                // Example: {inboundTag:[socks-in],outboundTag:proxy} becomes
                // {inboundTag:[tun-in],outboundTag:proxy}.
                if (copiedRule.has("inboundTag")) {
                    copiedRule.put("inboundTag", JSONArray().put("tun-in"))
                }
                transformedRules.put(copiedRule)
            }
        }

        // With no usable rules, a single field rule sends all tun-in traffic to the outbound
        // tagged proxy.
        if (transformedRules.length() == 0) {
            transformedRules.put(
                JSONObject()
                    .put("type", "field")
                    .put("inboundTag", JSONArray().put("tun-in"))
                    .put("outboundTag", "proxy"),
            )
        }

        // Keeps a domainStrategy that is present and falls back to AsIs otherwise.
        routing.put("domainStrategy", routing.optString("domainStrategy", "AsIs"))
        routing.put("rules", transformedRules)
        return routing
    }
}
