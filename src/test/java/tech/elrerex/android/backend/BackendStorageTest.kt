/*
 * Checks under Robolectric that BackendStorage keeps the session, the installation ID, a bootstrap
 * pool per network and the user settings, and that it normalises or defaults what it reads back.
 * The round trips go through one storage instance, and in one case through a second instance built
 * over the same context.
 */
package tech.elrerex.android.backend

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** BackendStorage round trips that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class BackendStorageTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each test gets a fresh instance, and Robolectric gives each test a fresh application, so the
     * preferences start empty.
     */
    private val storage = BackendStorage(context)

    @Test
    fun sessionAndInstallationIdSurviveAsTheJobsNeed() {
        val installationId = storage.getInstallationId()
        // A second BackendStorage over the same context returns the same ID, so the ID is read
        // from preferences and not held in one object.
        assertEquals(installationId, BackendStorage(context).getInstallationId())
        storage.saveSession(BackendSession("t1", "u1", "a@b.test"))
        // A later save replaces the whole session, so the user ID and email from the first save
        // are gone.
        storage.saveSession(BackendSession("t2"))
        assertEquals(BackendSession("t2"), storage.getSession())
        storage.clearSession()
        assertNull(storage.getSession())
        // Clearing the session leaves the installation ID alone.
        assertEquals(installationId, storage.getInstallationId())
    }

    @Test
    fun poolIsKeptPerNetworkWithLegacyFallback() {
        val pool = BootstrapPool("r1", listOf(BootstrapEndpoint("https://a.test", "a", 90)))
        storage.saveBootstrapPool("wifi:10.0.0.1", pool)
        assertEquals(pool, storage.getBootstrapPool("wifi:10.0.0.1"))
        // A pool is stored under its network key, so a different key finds nothing until the
        // legacy entry exists.
        assertNull(storage.getBootstrapPool("cell:25001"))
        // Writes the unkeyed legacy entry straight into the preferences file. Mode 0 is
        // MODE_PRIVATE.
        context.getSharedPreferences("elrerex_android_backend", 0).edit()
            .putString("bootstrap_pool_json", """{"endpoints":[{"url":"http://legacy.test/"}]}""").commit()
        assertEquals(BootstrapPool("unknown", listOf(BootstrapEndpoint("http://legacy.test", "endpoint-0", 100))), storage.getBootstrapPool("cell:25001"))
        storage.saveLastWorkingBootstrapUrl("wifi:10.0.0.1", "https://a.test")
        assertEquals("https://a.test", storage.getLastWorkingBootstrapUrl("wifi:10.0.0.1"))
    }

    @Test
    fun settingsDefaultsAndNormalisation() {
        assertEquals(TRANSPORT_PREFERENCE_AUTO, storage.getTransportPreference())
        assertTrue(storage.isDiagnosticsTelemetryEnabled())
        assertFalse(storage.isCrashReportingEnabled())
        storage.saveSelectedRegionKey("  NL-Amsterdam ")
        // The saved key comes back trimmed and lowercased.
        assertEquals("nl-amsterdam", storage.getSelectedRegionKey())
        storage.saveFeedSourceUrl("https://meduza.io/")
        // The URL that was saved is not what comes back; the getter returns this fixed feed URL
        // instead.
        assertEquals("https://dzen.ru/news", storage.getFeedSourceUrl())
    }
}
