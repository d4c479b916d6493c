/*
 * Drives the sign-in screen under Robolectric. Each test builds the activity through open, types
 * into the fields, clicks the primary button and reads the visible error line. Backend requests
 * run off the main thread, so any assertion that depends on a server reply waits with waitFor,
 * which idles the main looper until the condition holds. Accounts come from newAccount, so every
 * run signs in with fresh credentials, and the session stored after success is read back from
 * storage.
 */
package tech.elrerex.android.screens

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.elrerex.android.AuthActivity
import tech.elrerex.android.MainActivity
import tech.elrerex.android.R

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    /**
     * The expired extra is always put on the intent, false by default, so the screen always gets
     * an explicit value. setup() takes the activity through create, start and resume before it is
     * returned.
     */
    private fun open(expired: Boolean = false): AuthActivity {
        val intent = Intent(app, AuthActivity::class.java).putExtra(AuthActivity.EXTRA_SESSION_EXPIRED, expired)
        return Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
    }

    private fun AuthActivity.text(id: Int) = findViewById<TextView>(id)
    private fun AuthActivity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    /**
     * Returns null while the error view is hidden. That lets a test wait for a message to appear
     * and then compare it directly with a string resource.
     */
    private fun AuthActivity.error() = text(R.id.errorView).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun tabsAndHelperLinkSwitchBetweenSignInAndRegister() {
        val a = open()
        assertEquals(a.getString(R.string.auth_login_primary), a.text(R.id.primaryButton).text)
        a.text(R.id.tabRegister).performClick()
        assertEquals(a.getString(R.string.auth_register_primary), a.text(R.id.primaryButton).text)
        assertEquals(a.getString(R.string.auth_helper_to_login), a.text(R.id.helperLink).text)
        a.text(R.id.helperLink).performClick()
        assertEquals(a.getString(R.string.auth_login_primary), a.text(R.id.primaryButton).text)
    }

    @Test
    fun signInRefusesEmptyFieldsThenOpensMainInAFreshTask() {
        val email = newAccount()
        val a = open()
        // With both fields empty, the email check fires first and only its message shows. The
        // password check is reached only after an email is typed.
        a.text(R.id.primaryButton).performClick()
        assertEquals(a.getString(R.string.auth_error_email_required), a.error())
        a.type(R.id.emailField, email)
        a.text(R.id.primaryButton).performClick()
        assertEquals(a.getString(R.string.auth_error_password_required), a.error())

        a.type(R.id.passwordField, PASSWORD)
        a.text(R.id.primaryButton).performClick()
        // The login request is asynchronous. The screen finishing is the signal that the reply
        // arrived and the next screen was started.
        waitFor { a.isFinishing }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Masking with both flags checks that exactly these two are set, whatever other flags the
        // intent carries.
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(flags, next.flags and flags)
        assertEquals(email, storage.getSession()?.email)
    }

    @Test
    fun refusedSignInShowsTheServersMessage() {
        val a = open()
        a.type(R.id.emailField, newAccount())
        a.type(R.id.passwordField, "not-the-password")
        a.text(R.id.primaryButton).performClick()
        waitFor { a.error() != null }
        // Because the text differs from the generic message, the error came from the server's
        // reply rather than from the fallback.
        assertNotEquals(a.getString(R.string.auth_error_generic), a.error())
        assertFalse(a.isFinishing)
    }

    @Test
    fun registerNeedsSixCharactersThenReturnsToSignInWithTheCheckEmailNotice() {
        val a = open()
        val email = "screens-reg-${System.nanoTime()}@example.test"
        a.text(R.id.tabRegister).performClick()
        a.type(R.id.emailField, email)
        a.type(R.id.passwordField, "12345")
        a.text(R.id.primaryButton).performClick()
        assertEquals(a.getString(R.string.auth_error_password_too_short), a.error())

        // Six characters pass the app's check and the server's alike.
        a.type(R.id.passwordField, "123456")
        a.text(R.id.primaryButton).performClick()
        waitFor { a.text(R.id.successView).visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.auth_register_check_email), a.text(R.id.successView).text)
        assertEquals(a.getString(R.string.auth_login_primary), a.text(R.id.primaryButton).text)
        assertEquals("", a.text(R.id.passwordField).text.toString())
        assertEquals(email, a.text(R.id.emailField).text.toString())
    }

    @Test
    fun sessionExpiredNoticeShowsAndBackLeavesTheApp() {
        val a = open(expired = true)
        assertEquals(a.getString(R.string.auth_session_expired_notice), a.error())
        // With the expired notice showing, back finishes the screen instead of returning to an
        // earlier one.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
