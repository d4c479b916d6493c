/*
 * Checks the three ways out of the VPN disclosure screen. Accept stores the consent and finishes
 * with RESULT_OK. Cancel and back both finish with RESULT_CANCELED and store nothing. The privacy
 * link starts a view intent.
 */
package tech.elrerex.android.screens

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.elrerex.android.DisclosureActivity
import tech.elrerex.android.R

@RunWith(RobolectricTestRunner::class)
class DisclosureActivityTest {
    private fun open() = Robolectric.buildActivity(DisclosureActivity::class.java).setup().get()

    @Test
    fun acceptStoresTheConsentAndReturnsOk() {
        val a = open()
        a.findViewById<TextView>(R.id.disclosureButtonAccept).performClick()
        assertTrue(storage.isVpnDisclosureAccepted())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test
    fun cancelAndBackReturnCancelledWithoutStoring() {
        val cancelled = open()
        cancelled.findViewById<TextView>(R.id.disclosureButtonCancel).performClick()
        // onBackPressed is deprecated on this activity type, hence the suppression. The cancel
        // button and the back key are checked in one loop against the same expectations.
        @Suppress("DEPRECATION")
        open().also { it.onBackPressed() }.let { back ->
            for (a in listOf(cancelled, back)) {
                assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
                assertTrue(a.isFinishing)
            }
        }
        assertFalse(storage.isVpnDisclosureAccepted())
    }

    @Test
    fun privacyLinkOpensThePolicyPageInTheUiLanguage() {
        val a = open()
        a.findViewById<TextView>(R.id.disclosurePrivacyLink).performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The path segment after the host follows the UI language, which is English under the
        // default test configuration.
        assertEquals("https://app.vpnhost.example/en/privacy", view.dataString)
    }
}
