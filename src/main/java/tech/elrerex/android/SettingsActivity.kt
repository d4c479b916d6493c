/*
 * Shows settings that are read from and written back to BackendStorage, with one render method
 * wiring each section of the layout. onCreate must create the storage before any render call,
 * because every section except devices and diagnostics reads its first state from it. Each radio
 * group and switch has its stored value applied before its listener is attached, so showing the
 * screen never writes anything back or shows a toast. The devices and diagnostics buttons start
 * MainActivity with a boolean extra and then close this screen, while logout clears stored data
 * and restarts at AuthActivity in a fresh task.
 */
package tech.elrerex.android

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.LocaleListCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import tech.elrerex.android.backend.BackendStorage
import tech.elrerex.android.backend.TRANSPORT_PREFERENCE_AUTO
import tech.elrerex.android.backend.TRANSPORT_PREFERENCE_REALITY_ONLY
import tech.elrerex.android.backend.TRANSPORT_PREFERENCE_WS_ONLY

/**
 * Settings screen. Renders the Account, Language, Transport, Devices,
 * Diagnostics, Crash Reporting, Diagnostics Telemetry and About
 * sections inline; the devices and diagnostics buttons hand off
 * to MainActivity through an explicit intent extra.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var storage: BackendStorage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Uses the application context so the storage holds no reference to this activity.
        storage = BackendStorage(applicationContext)

        findViewById<TextView>(R.id.settingsBackButton).setOnClickListener { finish() }

        // The section order here has no effect on behaviour; each render only needs storage and
        // the inflated layout.
        renderAccountSection()
        renderLanguageSection()
        renderTransportSection()
        renderDevicesSection()
        renderDiagnosticsSection()
        renderCrashReportingSection()
        renderDiagnosticsTelemetrySection()
        renderAboutSection()
    }

    private fun renderDevicesSection() {
        // REORDER_TO_FRONT brings an existing MainActivity in the task forward instead of stacking
        // a new one, and the extra tells it which panel to open.
        findViewById<TextView>(R.id.settingsDevicesManage).setOnClickListener {
            // Device management lives on the main screen; defer to
            // MainActivity.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_OPEN_DEVICES, true)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
            // Closing settings means that going back from MainActivity does not return here.
            finish()
        }
    }

    private fun renderAccountSection() {
        val email = storage.getSession()?.email
        val emailView = findViewById<TextView>(R.id.settingsAccountEmail)
        // The guest label shows both when no session is stored and when the stored session has no
        // email.
        emailView.text = email ?: getString(R.string.settings_account_guest)
        findViewById<TextView>(R.id.settingsLogoutButton).setOnClickListener {
            confirmLogout()
        }
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_logout_confirm_title)
            .setMessage(R.string.settings_logout_confirm_message)
            .setPositiveButton(R.string.settings_logout) { _, _ -> performLogout() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun performLogout() {
        // Both the session and the cached bootstrap are cleared before navigation, so the next
        // screen starts with no stored account data.
        storage.clearSession()
        storage.saveBootstrap(null)
        // Send the user back to AuthActivity with the back-stack reset
        // so they can't backswipe into a logged-in shell.
        val intent = Intent(this, AuthActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    private fun renderLanguageSection() {
        val group = findViewById<RadioGroup>(R.id.settingsLanguageGroup)
        // This is a var captured by the listener, so it always holds the last saved tag and later
        // checks compare against it rather than the value read at start.
        var current = storage.getLanguageOverride()
        // Any stored value other than the two known tags, including an empty one, shows the System
        // option as checked.
        when (current) {
            "en" -> findViewById<RadioButton>(R.id.settingsLanguageEn).isChecked = true
            "ru" -> findViewById<RadioButton>(R.id.settingsLanguageRu).isChecked = true
            else -> findViewById<RadioButton>(R.id.settingsLanguageSystem).isChecked = true
        }
        group.setOnCheckedChangeListener { _, checkedId ->
            val tag = when (checkedId) {
                R.id.settingsLanguageEn -> "en"
                R.id.settingsLanguageRu -> "ru"
                else -> ""
            }
            // Skipping an unchanged choice avoids a repeated save, locale switch and toast.
            if (tag == current) return@setOnCheckedChangeListener
            storage.saveLanguageOverride(tag)
            current = tag
            // An empty tag falls back to the system locale.
            AppCompatDelegate.setApplicationLocales(
                if (tag.isEmpty()) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag),
            )
            Toast.makeText(this, R.string.settings_language_changed_toast, Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderTransportSection() {
        val group = findViewById<RadioGroup>(R.id.settingsTransportGroup)
        var current = storage.getTransportPreference()
        // Unknown or missing stored values fall back to showing Auto.
        when (current) {
            TRANSPORT_PREFERENCE_REALITY_ONLY ->
                findViewById<RadioButton>(R.id.settingsTransportRealityOnly).isChecked = true
            TRANSPORT_PREFERENCE_WS_ONLY ->
                findViewById<RadioButton>(R.id.settingsTransportWsOnly).isChecked = true
            else ->
                findViewById<RadioButton>(R.id.settingsTransportAuto).isChecked = true
        }
        // Follows the same pattern as the language group: it maps the button to a stored constant
        // and does nothing if the value is unchanged.
        group.setOnCheckedChangeListener { _, checkedId ->
            val value = when (checkedId) {
                R.id.settingsTransportRealityOnly -> TRANSPORT_PREFERENCE_REALITY_ONLY
                R.id.settingsTransportWsOnly -> TRANSPORT_PREFERENCE_WS_ONLY
                else -> TRANSPORT_PREFERENCE_AUTO
            }
            if (value == current) return@setOnCheckedChangeListener
            // Only the stored preference changes here; no connection is touched by this screen.
            storage.saveTransportPreference(value)
            current = value
            Toast.makeText(this, R.string.settings_transport_changed_toast, Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderDiagnosticsSection() {
        findViewById<TextView>(R.id.settingsDiagnosticsExport).setOnClickListener {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_OPEN_EXPORT, true)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
            finish()
        }
    }

    private fun renderCrashReportingSection() {
        val switch = findViewById<SwitchCompat>(R.id.settingsCrashReportingSwitch)
        // The stored state is set before the listener is attached, so the initial check does not
        // save, call Crashlytics or show a toast.
        switch.isChecked = storage.isCrashReportingEnabled()
        switch.setOnCheckedChangeListener { _, isChecked ->
            storage.saveCrashReportingEnabled(isChecked)
            // Apply the choice to Crashlytics right away; failures are ignored.
            runCatching {
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isChecked)
            }
            Toast.makeText(
                this,
                if (isChecked) R.string.settings_diagnostics_crash_reporting_on
                else R.string.settings_diagnostics_crash_reporting_off,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun renderDiagnosticsTelemetrySection() {
        val switch = findViewById<SwitchCompat>(R.id.settingsDiagnosticsTelemetrySwitch)
        // Unlike crash reporting, this switch only updates storage and makes no SDK call.
        switch.isChecked = storage.isDiagnosticsTelemetryEnabled()
        switch.setOnCheckedChangeListener { _, isChecked ->
            storage.saveDiagnosticsTelemetryEnabled(isChecked)
            Toast.makeText(
                this,
                if (isChecked) R.string.settings_diagnostics_telemetry_on
                else R.string.settings_diagnostics_telemetry_off,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun renderAboutSection() {
        // The app's own package info is looked up with no flags; any failure yields null instead
        // of crashing the screen.
        val pkg = runCatching {
            @Suppress("DEPRECATION", "detekt.DeprecatedCallableAddReplaceWith")
            packageManager.getPackageInfo(packageName, 0)
        }.getOrNull()
        @Suppress("DEPRECATION")
        val versionName = pkg?.versionName ?: "0.0.0"
        @Suppress("DEPRECATION")
        val versionCode = pkg?.versionCode ?: 0
        findViewById<TextView>(R.id.settingsAboutVersion).text =
            getString(R.string.settings_about_version, versionName, versionCode.toString())
    }

    companion object {
        /**
         * Builds the explicit intent only; the caller is responsible for starting it.
         */
        fun createIntent(activity: AppCompatActivity): Intent =
            Intent(activity, SettingsActivity::class.java)
    }
}
