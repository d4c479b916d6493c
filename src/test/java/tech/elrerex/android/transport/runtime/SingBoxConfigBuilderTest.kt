/*
 * Tests how AndroidSingBoxConfigBuilder.buildDraft turns an xray-style client config into sing-box
 * config JSON, and how AndroidNetworkConditionProbe classifies the active network. Each builder
 * test builds a fixture with xray, builds a draft for one transport variant, and reads the result
 * back with proxyOf or JSONObject. The checks cover the proxy outbound's server, flow and TLS
 * fields, the inbounds and route, the error message for each missing field, and the tun MTU chosen
 * for each network class.
 */
package tech.elrerex.android.transport.runtime

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.runtime.singbox.AndroidNetworkConditionProbe
import tech.elrerex.android.transport.runtime.singbox.AndroidNetworkConditionSnapshot
import tech.elrerex.android.transport.runtime.singbox.AndroidNetworkConditionSnapshot.NetworkClass
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxConfigBuilder

/** The sing-box config built from an xray-style client config, and the MTU it picks per network. */
@RunWith(RobolectricTestRunner::class)
class SingBoxConfigBuilderTest {
    /**
     * Puts a "direct" outbound ahead of "proxy", so code that finds the proxy by index instead of
     * by tag fails here. The server is always edge.example:443. The stream JSON is spliced raw
     * into streamSettings, and user replaces the single users entry. The default user carries id
     * u-1 and flow xtls-rprx-vision.
     */
    private fun xray(stream: String, user: String = """{"id":"u-1","flow":"xtls-rprx-vision"}""") =
        """{"outbounds":[{"tag":"direct"},{"tag":"proxy","settings":{"vnext":[{"address":"edge.example","port":443,
            "users":[$user]}]},"streamSettings":$stream}]}"""

    private fun proxyOf(json: String): JSONObject {
        val outbounds = JSONObject(json).getJSONArray("outbounds")
        // first throws NoSuchElementException when no outbound is tagged proxy, so a draft that
        // lacks one fails the test instead of giving null.
        return (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.first { it.getString("tag") == "proxy" }
    }

    @Test
    fun realityProfileBecomesVlessRealityOutboundWithTunAndSelfCheckInbounds() {
        // The input has no fingerprint, so the "chrome" utls fingerprint checked below has to come
        // from the builder itself.
        val draft = AndroidSingBoxConfigBuilder.buildDraft(
            xray("""{"realitySettings":{"serverName":"sni.example","publicKey":"pk","shortId":"0f"}}"""),
            AndroidTransportVariant.VLESS_REALITY,
        )
        val proxy = proxyOf(draft.json)
        assertEquals("edge.example", proxy.getString("server"))
        assertEquals(443, proxy.getInt("server_port"))
        assertEquals("xtls-rprx-vision", proxy.getString("flow"))
        val tls = proxy.getJSONObject("tls")
        assertEquals("sni.example", tls.getString("server_name"))
        assertEquals("chrome", tls.getJSONObject("utls").getString("fingerprint"))
        assertEquals("0f", tls.getJSONObject("reality").getString("short_id"))
        val config = JSONObject(draft.json)
        val inbounds = config.getJSONArray("inbounds")
        // Inbounds are read by index, so the order matters: the tun inbound must come first and
        // the self-check inbound second.
        assertEquals("tun-in", inbounds.getJSONObject(0).getString("tag"))
        val selfCheck = inbounds.getJSONObject(1)
        assertEquals("127.0.0.1", selfCheck.getString("listen"))
        // Only membership in SELF_CHECK_PORT_CANDIDATES is checked, so any port from that list
        // passes.
        assertTrue(selfCheck.getInt("listen_port") in AndroidSingBoxConfigBuilder.SELF_CHECK_PORT_CANDIDATES)
        assertEquals("proxy", config.getJSONObject("route").getString("final"))
    }

    @Test
    fun wsProfileTakesPathHostAndTlsServerNameInOrder() {
        // Here "security" is upper-case "TLS" and there is no serverName, so the TLS server_name
        // must come from the ws Host header. flow is expected to be absent even though the default
        // user sets xtls-rprx-vision.
        val withTls = proxyOf(AndroidSingBoxConfigBuilder.buildDraft(
            xray("""{"security":"TLS","wsSettings":{"path":"/ws","headers":{"Host":"cdn.example"}}}"""),
            AndroidTransportVariant.VLESS_WS,
        ).json)
        assertEquals("/ws", withTls.getJSONObject("transport").getString("path"))
        assertEquals("cdn.example", withTls.getJSONObject("tls").getString("server_name"))
        assertFalse(withTls.has("flow"))
        // With empty streamSettings the ws path falls back to "/" and no tls object is written.
        val plain = proxyOf(AndroidSingBoxConfigBuilder.buildDraft(xray("{}"), AndroidTransportVariant.VLESS_WS).json)
        assertEquals("/", plain.getJSONObject("transport").getString("path"))
        assertFalse(plain.has("tls"))
    }

    @Test
    fun missingFieldsFailWithTheFieldNamed() {
        // Returns the message of the IllegalStateException. assertThrows fails the test if nothing
        // is thrown or if another exception type is thrown.
        fun failure(json: String, variant: AndroidTransportVariant = AndroidTransportVariant.VLESS_REALITY) =
            assertThrows(IllegalStateException::class.java) { AndroidSingBoxConfigBuilder.buildDraft(json, variant) }.message
        assertEquals("xray proxy outbound is missing", failure("""{"outbounds":[{"tag":"direct"}]}"""))
        // The user has an empty flow and no id. VLESS_WS needs no reality settings, so the user id
        // is the field reported missing.
        assertEquals("xray user id is missing", failure(xray("{}", user = """{"flow":""}"""), AndroidTransportVariant.VLESS_WS))
        assertEquals("xray reality settings are missing", failure(xray("{}")))
        // realitySettings is present but has no publicKey, so the error names that key rather than
        // the whole block.
        assertEquals("xray reality publicKey is missing", failure(xray("""{"realitySettings":{"serverName":"s","shortId":"1"}}""")))
    }

    @Test
    fun mtuIs1400OnWifiOrEthernetAnd1280OnCellularOrUnknown() {
        val ws = xray("{}")
        fun mtu(networkClass: NetworkClass): Int {
            // Also checks that the tun inbound's mtu in the JSON equals draft.effectiveMtu, so the
            // two can't drift apart.
            val draft = AndroidSingBoxConfigBuilder.buildDraft(ws, AndroidTransportVariant.VLESS_WS, AndroidNetworkConditionSnapshot(networkClass, false))
            assertEquals(draft.effectiveMtu, JSONObject(draft.json).getJSONArray("inbounds").getJSONObject(0).getInt("mtu"))
            return draft.effectiveMtu
        }
        // Worked out: WIFI → 1400, ETHERNET → 1400, CELLULAR → 1280, OTHER → 1280.
        assertEquals(listOf(1400, 1400, 1280, 1280), listOf(NetworkClass.WIFI, NetworkClass.ETHERNET, NetworkClass.CELLULAR, NetworkClass.OTHER).map(::mtu))

        val context = RuntimeEnvironment.getApplication()
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // The shadow capabilities carry only the cellular transport and no not-metered capability.
        // The probe is expected to report CELLULAR and metered.
        val cellular = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellular)
        assertEquals(AndroidNetworkConditionSnapshot(NetworkClass.CELLULAR, isMetered = true), AndroidNetworkConditionProbe.probe(context))
    }
}
