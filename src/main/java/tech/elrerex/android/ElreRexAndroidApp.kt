/*
 * Sets up process-wide services when the app starts: crash and process-exit logging, the sing-box
 * library bootstrap, Crashlytics collection from a stored preference, and then the backend and
 * transport containers, before applying any saved UI language. The transport container is built
 * from the backend container's profile gateway, so the backend container must exist first. Both
 * containers are lateinit with private setters, so reading them before onCreate finishes throws.
 */
package tech.elrerex.android

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import tech.elrerex.android.backend.BackendStorage
import tech.elrerex.android.backend.ElreRexBackendContainer
import tech.elrerex.android.diagnostics.AndroidCrashLog
import tech.elrerex.android.diagnostics.AndroidProcessExitLog
import tech.elrerex.android.transport.ElreRexTransportContainer
import tech.elrerex.android.transport.runtime.singbox.AndroidSingBoxLibboxBootstrap

open class ElreRexAndroidApp : Application() {
    lateinit var backendContainer: ElreRexBackendContainer
        private set
    lateinit var transportContainer: ElreRexTransportContainer
        private set

    override fun onCreate() {
        super.onCreate()
        AndroidCrashLog.install(applicationContext)
        AndroidProcessExitLog.captureLatest(applicationContext)
        // A failure in the bootstrap is swallowed, so startup continues without it.
        runCatching {
            AndroidSingBoxLibboxBootstrap.initialize(applicationContext)
        }
        val backendStorage = BackendStorage(applicationContext)
        // The stored crash-reporting preference decides collection, and any error from Crashlytics
        // is swallowed.
        runCatching {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(
                backendStorage.isCrashReportingEnabled(),
            )
        }
        backendContainer = ElreRexBackendContainer.create(applicationContext)
        // This call reads backendContainer, so it must stay after the assignment above.
        transportContainer = ElreRexTransportContainer.create(
            applicationContext,
            backendContainer.profileGateway,
        )

        // Apply the saved app-language override (empty tag = follow the system language).
        val languageTag = backendStorage.getLanguageOverride()
        val locales = if (languageTag.isEmpty()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(languageTag)
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }
}
