/*
 * Runs the real backend client and storage, as ElreRexBackendContainer builds them, against the
 * backend at the URL TestElreRexAndroidApp configures. Each test signs up or starts a trial of its
 * own with a random address, so tests do not depend on one another's accounts. Many assertions
 * compare what the client returns with what it saved in storage.
 */
package tech.elrerex.android.backend

import java.util.UUID
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.elrerex.android.support.SupportSseEvent
import tech.elrerex.android.transport.model.AndroidTransportVariant

/** The jobs of the backend client, as the app builds it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    private val backend = ElreRexBackendContainer.create(RuntimeEnvironment.getApplication())
    private val client = backend.apiClient
    private val storage = backend.storage

    /**
     * The address is padded with spaces, and the returned email must equal the bare address, so
     * the padding must not survive registration.
     */
    private fun register(): String = runBlocking {
        val email = "user-${UUID.randomUUID()}@mail.test"
        val registered = client.register(" $email ", "password-1", storage.getInstallationId())
        assertEquals(email, registered.email)
        assertTrue(registered.userId.isNotBlank())
        email
    }

    /**
     * If block does not throw, exceptionOrNull is null and the cast to a non-null type fails the
     * test. An exception of another type fails the cast too.
     */
    private fun failure(block: suspend () -> Unit): BackendApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as BackendApiException

    @Test
    fun registerSignInAndSyncAccount() = runBlocking {
        val email = register()
        val session = client.login(email, "password-1")
        assertEquals(session, storage.getSession())
        assertEquals(email, session.email)
        val bootstrap = client.bootstrap()
        assertEquals(listOf(session.userId, email, false), listOf(bootstrap.userId, bootstrap.email, bootstrap.isAnonymous))
        // Storage keeps the bootstrap with devices and allowed regions emptied; every other field
        // must match the fetched copy.
        assertEquals(bootstrap.copy(devices = emptyList(), allowedRegionCodes = emptyList()), storage.getBootstrap())
        assertTrue(failure { client.login(email, "wrong-password") }.statusCode in 400..499)
        // The sign-in warmup stores the endpoint pool for this network in the background.
        val fingerprint = backend.networkFingerprintProvider.currentFingerprint()
        // The pool is written in the background after sign-in. So the test polls every 20 ms for
        // up to 5 s before comparing it with a fresh fetch.
        val end = System.currentTimeMillis() + 5_000
        while (storage.getBootstrapPool(fingerprint) == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(client.fetchBootstrapPool(), storage.getBootstrapPool(fingerprint))
    }

    @Test
    fun issueProfileListAndRevokeDevice() = runBlocking {
        // A signed-in session would pre-issue a profile in the background; the trial session does not.
        client.issueAnonymousProfile()
        // Issuing for VLESS_REALITY saves the profile as last issued, serves it as latest and
        // selects its device. That device then appears in the bootstrap device list.
        val profile = backend.profileGateway.issueProfileForTransport(AndroidTransportVariant.VLESS_REALITY)
        assertEquals(profile, storage.getLastIssuedProfile())
        assertEquals(profile, backend.profileGateway.latestIssuedProfile())
        assertEquals(profile.deviceId, storage.getSelectedDeviceId())
        assertTrue(client.bootstrap().devices.any { it.id == profile.deviceId })
        client.revokeDevice(profile.deviceId, "test")
        // After revoke the device may stay listed, but not with ACTIVE status in any letter case.
        assertFalse(client.bootstrap().devices.any { it.id == profile.deviceId && it.status.equals("ACTIVE", ignoreCase = true) })
    }

    @Test
    fun profileIssueWithoutSessionIs401AndOutsidePlanIs403RegionNotAllowed() {
        // Without a session the issue call fails with 401 and nothing is stored.
        assertEquals(401, failure { client.issueProfile("VLESS_REALITY") }.statusCode)
        assertNull(storage.getLastIssuedProfile())
        runBlocking { client.login(register(), "password-1") }
        // A registered account asking for region DE gets 403 with error code REGION_NOT_ALLOWED.
        val refused = failure { client.issueProfile("VLESS_REALITY", requestedRegionCode = "DE") }
        assertEquals(403 to "REGION_NOT_ALLOWED", refused.statusCode to refused.errorCode)
    }

    @Test
    fun anonymousTrialThenSignOut() = runBlocking {
        val result = client.issueAnonymousProfile()
        assertTrue(result.isTrialActive)
        assertEquals(result.session, storage.getSession())
        assertEquals(result.issuedProfile, storage.getLastIssuedProfile())
        assertTrue(storage.getBootstrap()!!.isAnonymous && storage.getBootstrap()!!.canIssueProfile)
        assertTrue(client.bootstrap().isAnonymous)
        // Logout clears the session, the last issued profile and the cached bootstrap together.
        client.logout()
        assertNull(storage.getSession())
        assertNull(storage.getLastIssuedProfile())
        assertNull(storage.getBootstrap())
    }

    @Test
    fun exportIssuedProfiles() = runBlocking {
        client.issueAnonymousProfile()
        val reality = BackendProfileExportFormatter.build(storage.getLastIssuedProfile()!!)
        assertTrue(reality.connectionUri!!.startsWith("vless://"))
        assertTrue(reality.connectionUri!!.contains("security=reality"))
        // Issuing the WS profile replaces the last issued profile, so the region read below
        // belongs to the WS profile. The URI fragment arrives percent-encoded, with %20 for each
        // space.
        val ws = BackendProfileExportFormatter.build(client.issueProfile("VLESS_WS"))
        assertTrue(ws.connectionUri!!.contains("type=ws"))
        assertTrue(ws.connectionUri!!.endsWith("#ElreRex%20${storage.getLastIssuedProfile()!!.regionCode}%20WS"))
        assertNotNull(ws.clientConfigJson)
    }

    @Test
    fun cataloguesPoolAnnouncementAndCheckout() = runBlocking {
        val plans = client.fetchPlans()
        assertTrue(plans.isNotEmpty())
        assertEquals(plans, storage.getPlans())
        assertTrue(client.fetchRegions().any { it.code == "NL" })
        val pool = client.fetchBootstrapPool()
        // The pool must come sorted by descending priority, with no trailing slash on any URL.
        assertEquals(pool.endpoints.sortedByDescending { it.priority }, pool.endpoints)
        assertTrue(pool.endpoints.none { it.url.endsWith("/") })
        assertNotNull(client.fetchAnnouncement("en")?.text)
        client.login(register(), "password-1")
        // Checkout needs a signed-in account and a paid premium plan. The plan code is sent
        // lowercased, together with a fresh random UUID string.
        val paid = plans.first { it.premiumAccess && it.priceRub > 0 }
        val checkout = client.startCheckout(paid.code.lowercase(), UUID.randomUUID().toString())
        assertTrue(checkout.paymentId.isNotBlank() && checkout.confirmationUrl.isNotBlank())
    }

    @Test
    fun supportConversationStreamHistoryAndAssistant() = runBlocking {
        client.issueAnonymousProfile()
        val conversationId = client.openSupportConversation("en")
        // toList collects the whole stream, so the last event must be Done, with at least one
        // Delta before it. The sent message must then show up in the history as a USER item.
        val events = client.streamSupportMessage(conversationId, "How do I connect?").toList()
        assertTrue(events.any { it is SupportSseEvent.Delta })
        assertTrue(events.last() is SupportSseEvent.Done)
        val history = client.loadSupportHistory(conversationId)
        assertEquals(conversationId, history.conversationId)
        assertTrue(history.items.any { it.role == "USER" && it.text == "How do I connect?" })
        assertTrue(client.askSupportAssistant("How do I connect?", null, null).message.isNotBlank())
    }
}
