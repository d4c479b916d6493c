/*
 * Tests the settings screen and, through it, the localized texts of several screens. Each test
 * opens a fresh SettingsActivity and clicks views by id. Choices land in storage, and some take
 * effect at once: the language through AppCompatDelegate, and the crash-report switch through
 * FirebaseCrashlytics, which crashlyticsCollectionEnabled reads by reflection. Buttons that lead
 * elsewhere are checked through the intent the shadow recorded. The locale tests build
 * MainActivity, DisclosureActivity and SettingsActivity under a resource qualifier and compare the
 * texts taken from their views.
 */
package tech.elrerex.android.screens

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tech.elrerex.android.AuthActivity
import tech.elrerex.android.DisclosureActivity
import tech.elrerex.android.MainActivity
import tech.elrerex.android.R
import tech.elrerex.android.SettingsActivity
import tech.elrerex.android.backend.BackendSession

/** The flag the Crashlytics stand-in holds (it has no getter: the app never reads it). */
internal fun crashlyticsCollectionEnabled(): Boolean =
    FirebaseCrashlytics::class.java.getDeclaredField("collectionEnabled")
        .apply { isAccessible = true }
        .getBoolean(FirebaseCrashlytics.getInstance())

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun SettingsActivity.click(id: Int) = findViewById<TextView>(id).performClick()

    @Test
    fun showsTheAccountAndVersionAndLogsOutAfterConfirming() {
        storage.saveSession(BackendSession("token-1", "u1", "me@example.test"))
        val a = open()
        assertEquals("me@example.test", a.findViewById<TextView>(R.id.settingsAccountEmail).text)
        // The version name and code go into the same format string the screen uses, so only the
        // formatted result is compared.
        assertEquals(a.getString(R.string.settings_about_version, "0.7.46", "59"), a.findViewById<TextView>(R.id.settingsAboutVersion).text)

        a.click(R.id.settingsLogoutButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets any work posted by the confirm click run before the session and the started
        // activity are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(storage.getSession())
        val next = shadowOf(a).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(a.isFinishing)
    }

    @Test
    fun languageIsSavedAndAppliedAndSystemClearsItAgain() {
        val a = open()
        assertEquals(a.getString(R.string.settings_account_guest), a.findViewById<TextView>(R.id.settingsAccountEmail).text)
        a.click(R.id.settingsLanguageEn)
        assertEquals("en", storage.getLanguageOverride())
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        a.click(R.id.settingsLanguageSystem)
        // Choosing system stores an empty override and leaves the application locale list empty,
        // instead of storing a tag.
        assertEquals("", storage.getLanguageOverride())
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
    }

    @Test
    fun transportAndTheTwoSwitchesAreStoredAndCrashlyticsFollows() {
        val a = open()
        a.click(R.id.settingsTransportRealityOnly)
        assertEquals("reality_only", storage.getTransportPreference())
        // Each switch toggles on a click. Crash reporting starts off and ends on, while
        // diagnostics telemetry starts on and ends off after one click.
        a.click(R.id.settingsCrashReportingSwitch)
        assertTrue(storage.isCrashReportingEnabled() && crashlyticsCollectionEnabled())
        a.click(R.id.settingsDiagnosticsTelemetrySwitch)
        assertEquals(false, storage.isDiagnosticsTelemetryEnabled())
    }

    @Test
    fun devicesAndExportHandOffToTheMainScreen() {
        // Each button is paired with the boolean extra MainActivity must receive. Both must bring
        // an existing main screen to the front and close settings.
        for ((button, extra) in listOf(R.id.settingsDevicesManage to "elrerex.open_devices", R.id.settingsDiagnosticsExport to "elrerex.open_export")) {
            val a = open()
            a.click(button)
            val next = shadowOf(a).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next.component!!.className)
            assertTrue(next.getBooleanExtra(extra, false))
            assertTrue(next.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
            assertTrue(a.isFinishing)
        }
    }

    /** The guest's account line in Settings, then the main screen's menu, status, chip and VK tile. */
    private fun screenTexts(): List<String> {
        // No session is saved in this test, so the main screen shows its guest texts.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The order of the views here fixes the order of the expected lists in the two locale
        // tests.
        val views = listOf(open().findViewById<TextView>(R.id.settingsAccountEmail)) +
            listOf(R.id.menuButton, R.id.connectionDetailView, R.id.accountChipEmail, R.id.favoriteVkView).map { main.findViewById<TextView>(it) }
        return views.map { it.text.toString() }
    }

    @Test
    @Config(qualifiers = "ru")
    fun inRussianTheSettingsAndMainScreensShowRussianTexts() {
        // Under the ru qualifier the list must equal these literal strings, in the order
        // screenTexts reads them.
        assertEquals(listOf("Гость", "Меню", "Готово к подключению", "Войти", "ВКонтакте"), screenTexts())
    }

    // Collects the text of every TextView under a view, depth first, so strings can be found
    // without knowing their ids.
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    @Config(qualifiers = "ru")
    fun inRussianTheDisclosureAndSettingsLayoutsShowTheirRussianStrings() {
        val disclosure = Robolectric.buildActivity(DisclosureActivity::class.java).setup().get()
        // The texts of both screens are merged, so containsAll only needs each expected string
        // somewhere in either layout.
        val shown = texts(disclosure.window.decorView) + texts(open().window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("VPN-подключение", "Принять", "Язык")))
    }

    @Test
    @Config(qualifiers = "en")
    fun inEnglishTheyShowEnglishTexts() {
        assertEquals(listOf("Guest", "Menu", "Ready to connect", "Sign in", "VK"), screenTexts())
    }
}
