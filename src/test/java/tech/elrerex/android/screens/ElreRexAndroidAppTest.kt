/*
 * Covers what the application class does at start and on failure. AndroidCrashLog and
 * AndroidProcessExitLog log crashes and process exits, and the stored language and crash-report
 * choice are applied at start. AppWithStoredChoices writes those choices into BackendStorage
 * before calling super.onCreate, so the test configured with it sees them applied at start. The
 * default test sees the system language and reporting off.
 */
package tech.elrerex.android.screens

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import tech.elrerex.android.ElreRexAndroidApp
import tech.elrerex.android.backend.BackendStorage
import tech.elrerex.android.diagnostics.AndroidCrashLog
import tech.elrerex.android.diagnostics.AndroidProcessExitLog
import tech.elrerex.android.testing.StandIn

/** The app as it starts after a user chose Russian and allowed crash reports in an earlier run. */
class AppWithStoredChoices : ElreRexAndroidApp() {
    override fun onCreate() {
        // Keeps a backend URL already set by the runner and falls back to StandIn.baseUrl only
        // when none is set.
        System.setProperty("elrerex.backend.url", System.getProperty("elrerex.backend.url") ?: StandIn.baseUrl)
        BackendStorage(this).apply {
            saveLanguageOverride("ru")
            saveCrashReportingEnabled(true)
        }
        // The choices are saved before super.onCreate, so they are already in storage when the
        // application's own start reads them.
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
class ElreRexAndroidAppTest {
    @Test
    fun uncaughtCrashIsLoggedThenHandedToThePreviousHandler() {
        // The default handler is global JVM state. It is restored in finally so that later tests
        // don't inherit the recording handler.
        val saved = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        try {
            // Set before AndroidCrashLog.install so that the crash log finds it as the previous
            // handler; the test then checks the crash is forwarded to it.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
            AndroidCrashLog.install(app)
            val crash = IllegalStateException("screens-boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(crash, handedOn)
            val log = AndroidCrashLog.read(app)!!
            assertTrue(log.startsWith("title: uncaught_exception"))
            assertTrue(log.contains("IllegalStateException: screens-boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved)
        }
    }

    @Test
    fun latestExitNotCausedByTheUserIsLogged() {
        // Nothing is logged before captureLatest runs.
        assertNull(AndroidProcessExitLog.read(app))
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        fun exit(reason: Int, time: Long) = am.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(time).setDescription("d$reason").build(),
        )
        // Two exits are recorded: a crash at 1000 and a user-requested exit at 2000. The newer one
        // is caused by the user, so captureLatest must pass over it and log the crash.
        exit(ApplicationExitInfo.REASON_CRASH, 1_000)
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, 2_000)
        AndroidProcessExitLog.captureLatest(app)
        val log = AndroidProcessExitLog.read(app)!!
        assertTrue(log, log.contains("reason: CRASH") && log.contains("description: d${ApplicationExitInfo.REASON_CRASH}"))
    }

    @Test
    fun defaultStartFollowsTheSystemLanguageWithCrashReportsOff() {
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
        assertFalse(crashlyticsCollectionEnabled())
    }

    @Test
    @Config(application = AppWithStoredChoices::class)
    fun storedLanguageAndCrashConsentApplyAtStart() {
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertTrue(crashlyticsCollectionEnabled())
    }
}
