/*
 * Checks runtime rules that run without Android, each as a pure call with fixed inputs. The rules
 * cover when a connected state is published, whether a failed verification is retried, and how the
 * self-check probe race resolves. They also cover the order of self-check ports and the rewriting
 * of that port, the summarising and classifying of runtime logs, and the transforming of an Xray
 * config into proxy, self-check and tun variants. Only the race test uses threads; the others
 * compare plain return values.
 */
package tech.elrerex.android.transport.runtime

import java.util.concurrent.CountDownLatch
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.elrerex.android.transport.model.AndroidTransportVariant
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxConfigBuilder
import tech.elrerex.android.transport.runtime.singbox.ConnectedPublishDecision
import tech.elrerex.android.transport.runtime.singbox.FailedVerificationAction
import tech.elrerex.android.transport.runtime.singbox.RuntimeFailureDigest
import tech.elrerex.android.transport.runtime.singbox.SelfCheckPolicy
import tech.elrerex.android.transport.runtime.singbox.SelfCheckRace
import tech.elrerex.android.transport.runtime.singbox.SingBoxTrafficLog
import tech.elrerex.android.transport.runtime.singbox.TunnelLogEvidence

/** Rules of the runtime that need no Android: self-check policy and race, port walk, log reading, Xray transform. */
class RuntimeRulesTest {
    @Test
    fun connectedIsPublishedOncePerCurrentGeneration() {
        // The current generation is fixed at 2; the other inputs are the checked generation and
        // the present and already-published flags.
        fun decide(check: Int, present: Boolean, published: Boolean) =
            SelfCheckPolicy.decideConnectedPublish(check, 2, present, published)
        assertEquals(ConnectedPublishDecision.PUBLISH, decide(2, present = true, published = false))
        assertEquals(ConnectedPublishDecision.SKIP_ALREADY_PUBLISHED, decide(2, present = true, published = true))
        // An older generation is superseded, even though it is present and already published.
        assertEquals(ConnectedPublishDecision.SKIP_SUPERSEDED, decide(1, present = true, published = true))
        // A generation that is no longer present is superseded and is never published.
        assertEquals(ConnectedPublishDecision.SKIP_SUPERSEDED, decide(2, present = false, published = false))
    }

    @Test
    fun failedVerificationRetriesOnlyAfterAnOutboundDialSinceStart() {
        val policy = SelfCheckPolicy
        // Equal first and second values allow one more verification.
        assertEquals(FailedVerificationAction.VERIFY_ONCE_MORE, policy.actionAfterFailedVerification(5000, 5000, false))
        // A second value just below the first means stop, as do a first value of 0 and a true
        // third argument.
        assertEquals(FailedVerificationAction.STOP, policy.actionAfterFailedVerification(5000, 4999, false))
        assertEquals(FailedVerificationAction.STOP, policy.actionAfterFailedVerification(0, 9000, false))
        assertEquals(FailedVerificationAction.STOP, policy.actionAfterFailedVerification(5000, 9000, true))
    }

    @Test
    fun raceReturnsFirstSuccessListsFailuresAndTimesOut() {
        // A probe returns null on success or a reason string on failure; a probe that throws is
        // reported by its exception message.
        val fail = SelfCheckRace.Probe("a") { "refused" }
        val throws = SelfCheckRace.Probe("b") { error("boom") }
        val pass = SelfCheckRace.Probe("c") { null }
        // One passing probe makes the whole race return null, even with a failing probe ahead of
        // it.
        assertNull(SelfCheckRace.firstSuccess(listOf(fail, pass), staggerMs = 10, overallTimeoutMs = 2000))
        // When every probe fails, the failures are joined as name=reason in list order, separated
        // by "; ".
        assertEquals("a=refused; b=boom", SelfCheckRace.firstSuccess(listOf(fail, throws), staggerMs = 10, overallTimeoutMs = 2000))
        val gate = CountDownLatch(1)
        val hang = SelfCheckRace.Probe("slow") { gate.await(); null }
        // A probe that never finishes makes the race give up at the overall timeout, whose length
        // appears in the message.
        assertEquals("self_check_timed_out_after_200ms", SelfCheckRace.firstSuccess(listOf(hang), staggerMs = 10, overallTimeoutMs = 200))
        // Releases the hung probe so that its thread can end after the race has returned.
        gate.countDown()
        // An empty probe list is reported as its own result without waiting, using the default
        // stagger.
        assertEquals("no_probes_configured", SelfCheckRace.firstSuccess(emptyList(), overallTimeoutMs = 100))
    }

    @Test
    fun portWalkTriesSeedThenCuratedThenDistinctRandomPortsAndMovesTheInbound() {
        // A seeded Random makes the random part of the walk repeatable.
        val order = AndroidSingBoxConfigBuilder.selfCheckPortWalkOrder(39085, Random(7))
        // The seed port comes first, followed by the three curated ports 39081, 39082 and 39083.
        assertEquals(listOf(39085, 39081, 39082, 39083), order.take(4))
        // All twelve ports are distinct, so a port is never tried twice.
        assertEquals(12, order.toSet().size)
        assertTrue(order.drop(4).all { it in 20000..60000 })
        val config = """{"inbounds":[{"tag":"tun-in"},{"tag":"self-check-in","listen_port":39081}]}"""
        // withSelfCheckPort rewrites the self-check inbound's listen_port, and readSelfCheckPort
        // reads it back.
        assertEquals(45000, AndroidSingBoxConfigBuilder.readSelfCheckPort(AndroidSingBoxConfigBuilder.withSelfCheckPort(config, 45000)))
        // A config that does not parse falls back to 39081.
        assertEquals(39081, AndroidSingBoxConfigBuilder.readSelfCheckPort("not json"))
        // A port collision is recognised only when the address-in-use error names the self-check
        // inbound; the same error on the tun inbound does not count.
        assertTrue(AndroidSingBoxConfigBuilder.isSelfCheckPortCollision("start inbound/mixed[self-check-in]: listen tcp 127.0.0.1:39081: bind: address already in use"))
        assertFalse(AndroidSingBoxConfigBuilder.isSelfCheckPortCollision("inbound/tun[tun-in]: address already in use"))
    }

    @Test
    fun failureDigestPrefersErrorLinesDropsNoiseAndCapsLength() {
        val log = listOf(
            "2026/01/02 10:11:12.345 INFO outbound/vless[proxy]: outbound connection to 1.2.3.4:443",
            "router: updated rules",
            "2026/01/02 10:11:13.000 \u001b[31mERROR\u001b[0m dial tcp 1.2.3.4:443: connection refused",
            "protect: fd=12 ok=true",
        ).joinToString("\n")
        // The error line wins; its timestamp and colour escape codes are stripped, and the info,
        // router and protect lines are dropped.
        assertEquals("ERROR dial tcp 1.2.3.4:443: connection refused", RuntimeFailureDigest.summarise(log))
        // With no error line, the summary joins the kept lines with " | "; here x is not among
        // them.
        assertEquals("a | b", RuntimeFailureDigest.summarise("x\na\nb"))
        // A log made only of DNS exchanges has nothing worth summarising and gives null.
        assertNull(RuntimeFailureDigest.summarise("dns: exchanged A example.com"))
        val long = RuntimeFailureDigest.summarise("failed " + "word ".repeat(200))!!
        // An over-long summary is cut to MAX_LENGTH and ends with one ellipsis character.
        assertTrue(long.length <= RuntimeFailureDigest.MAX_LENGTH + 1 && long.endsWith("…"))
        // A FATAL start line marks a runtime that never started, while a started line does not.
        assertTrue(RuntimeFailureDigest.neverStarted("FATAL start service"))
        assertFalse(RuntimeFailureDigest.neverStarted("sing-box started (1.2s)"))
    }

    @Test
    fun trafficLogClassifiesDialsAndDnsCaseInsensitively() {
        // Outbound connections through the vless proxy, including packet connections and
        // mixed-case prefixes, count as outbound dials.
        assertEquals(TunnelLogEvidence.OUTBOUND_DIALLED, SingBoxTrafficLog.classify("INFO outbound/vless[proxy]: outbound connection to a:443"))
        assertEquals(TunnelLogEvidence.OUTBOUND_DIALLED, SingBoxTrafficLog.classify("Outbound/VLESS[proxy]: outbound packet connection to b:53"))
        assertEquals(TunnelLogEvidence.DNS_EXCHANGED, SingBoxTrafficLog.classify("dns: exchanged A example.com"))
        // A connection through the direct outbound is not evidence of tunnel traffic.
        assertEquals(TunnelLogEvidence.NONE, SingBoxTrafficLog.classify("outbound/direct[direct]: outbound connection to c:80"))
    }

    @Test
    fun xrayTransformRebindsProxyAndSelfCheckPortsAndBuildsTunConfig() {
        // Two inbounds without tags, a log section that has an access key, and a routing rule
        // bound to an inbound tag, so that each rewrite can be checked.
        val raw = """{"log":{"access":"x"},"inbounds":[{"protocol":"socks","port":1080},{"protocol":"http","port":8080,"listen":"0.0.0.0"}],
            "outbounds":[{"tag":"proxy"}],"routing":{"rules":[{"inboundTag":["socks-in"],"outboundTag":"proxy"},{"domain":["x"],"outboundTag":"direct"}]}}"""
        val runtime = JSONObject(AndroidXrayConfigTransformer.toProxyRuntimeConfig(raw))
        val inbounds = runtime.getJSONArray("inbounds")
        // The proxy runtime renumbers the inbounds in order to 39080 and 39081.
        assertEquals(39080, inbounds.getJSONObject(0).getInt("port"))
        assertEquals(39081, inbounds.getJSONObject(1).getInt("port"))
        // A wildcard listen address is replaced with loopback.
        assertEquals("127.0.0.1", inbounds.getJSONObject(1).getString("listen"))
        // The log level is set to warning while the existing access key is kept.
        assertEquals("warning", runtime.getJSONObject("log").getString("loglevel"))
        assertEquals("x", runtime.getJSONObject("log").getString("access"))
        val selfCheck = JSONObject(AndroidXrayConfigTransformer.toSelfCheckConfig(raw)).getJSONArray("inbounds")
        // The self-check variant uses 19080 and 19081 instead, so it can run next to the proxy
        // runtime.
        assertEquals(listOf(19080, 19081), (0..1).map { selfCheck.getJSONObject(it).getInt("port") })
        val tun = JSONObject(AndroidXrayConfigTransformer.toTunConfig(raw, AndroidTransportVariant.VLESS_WS))
        // The tun config puts the tun-in inbound first.
        assertEquals("tun-in", tun.getJSONArray("inbounds").getJSONObject(0).getString("tag"))
        val rules = tun.getJSONObject("routing").getJSONArray("rules")
        // Rules bound to an inbound are rebound to tun-in, rules without an inbound tag stay
        // unbound, and the domain strategy is AsIs.
        assertEquals("[\"tun-in\"]", rules.getJSONObject(0).getJSONArray("inboundTag").toString())
        assertFalse(rules.getJSONObject(1).has("inboundTag"))
        assertEquals("AsIs", tun.getJSONObject("routing").getString("domainStrategy"))
        // A config without any routing still gets a first rule that sends traffic to the proxy
        // outbound.
        val bare = JSONObject(AndroidXrayConfigTransformer.toTunConfig("""{"outbounds":[]}""", AndroidTransportVariant.VLESS_WS))
        assertEquals("proxy", bare.getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getString("outboundTag"))
    }
}
