/*
 * Runs a sign-in screen with two modes, login and registration, which share one email field, one
 * password field and one submit button. Tabs and the helper link go through switchMode, which
 * restyles the tabs and relabels the controls. The button calls submit, which checks input locally
 * and then runs the backend call in a coroutine tied to the activity lifecycle. The inFlight flag,
 * set through setInFlight, blocks mode switches and repeat submits until that call returns. A
 * successful login replaces the task with MainActivity, and a successful registration goes back to
 * login mode with a notice.
 */
package tech.elrerex.android

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tech.elrerex.android.backend.BackendApiClient
import tech.elrerex.android.backend.BackendApiException
import tech.elrerex.android.backend.BackendStorage
import tech.elrerex.android.backend.login
import tech.elrerex.android.backend.register

class AuthActivity : AppCompatActivity() {

    private enum class Mode {
        LOGIN,
        REGISTER,
    }

    /**
     * Both are assigned in onCreate from the application's backendContainer and must not be read
     * before that.
     */
    private lateinit var storage: BackendStorage
    private lateinit var apiClient: BackendApiClient

    private lateinit var tabLogin: TextView
    private lateinit var tabRegister: TextView
    private lateinit var emailField: EditText
    private lateinit var passwordField: EditText
    private lateinit var primaryButton: TextView
    private lateinit var helperLink: TextView
    private lateinit var errorView: TextView
    private lateinit var successView: TextView
    private lateinit var progress: ProgressBar

    /**
     * submit reads mode inside the coroutine, after the request starts. This is consistent because
     * switchMode ignores clicks while inFlight is true.
     */
    private var mode: Mode = Mode.LOGIN
    private var inFlight: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content is drawn behind the system bars, so the layout itself has to handle insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_auth)

        // The cast throws if the running Application is not an ElreRexAndroidApp.
        val container = (application as ElreRexAndroidApp).backendContainer
        storage = container.storage
        apiClient = container.apiClient

        tabLogin = findViewById(R.id.tabLogin)
        tabRegister = findViewById(R.id.tabRegister)
        emailField = findViewById(R.id.emailField)
        passwordField = findViewById(R.id.passwordField)
        primaryButton = findViewById(R.id.primaryButton)
        helperLink = findViewById(R.id.helperLink)
        errorView = findViewById(R.id.errorView)
        successView = findViewById(R.id.successView)
        progress = findViewById(R.id.progress)

        tabLogin.setOnClickListener { switchMode(Mode.LOGIN) }
        tabRegister.setOnClickListener { switchMode(Mode.REGISTER) }
        helperLink.setOnClickListener {
            switchMode(if (mode == Mode.LOGIN) Mode.REGISTER else Mode.LOGIN)
        }
        primaryButton.setOnClickListener { submit() }

        // mode is already LOGIN, but this call applies the login tab styling and labels to the
        // freshly inflated views.
        switchMode(Mode.LOGIN)

        // This runs after switchMode because switchMode calls clearMessages, which would hide the
        // notice again.
        if (intent?.getBooleanExtra(EXTRA_SESSION_EXPIRED, false) == true) {
            errorView.text = getString(R.string.auth_session_expired_notice)
            errorView.visibility = View.VISIBLE
        }

        // Back closes every activity in this task with finishAffinity, instead of returning to
        // whatever screen opened this one.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finishAffinity()
                }
            },
        )
    }

    /**
     * The guard keeps the mode fixed while a request is running. Each switch also clears any error
     * or success message.
     */
    private fun switchMode(target: Mode) {
        if (inFlight) return
        mode = target
        clearMessages()
        when (target) {
            Mode.LOGIN -> {
                tabLogin.setBackgroundResource(R.drawable.bg_auth_tab_selected)
                tabLogin.setTextColor(0xFFFFFFe6.toInt())
                tabRegister.background = null
                tabRegister.setTextColor(0xFFA8B8D0.toInt())
                primaryButton.text = getString(R.string.auth_login_primary)
                helperLink.text = getString(R.string.auth_helper_to_register)
            }
            Mode.REGISTER -> {
                tabRegister.setBackgroundResource(R.drawable.bg_auth_tab_selected)
                tabRegister.setTextColor(0xFFFFFFe6.toInt())
                tabLogin.background = null
                tabLogin.setTextColor(0xFFA8B8D0.toInt())
                primaryButton.text = getString(R.string.auth_register_primary)
                helperLink.text = getString(R.string.auth_helper_to_login)
            }
        }
    }

    private fun submit() {
        if (inFlight) return
        clearMessages()

        // Only the email is trimmed. Spaces in the password count toward the length check, so "
        // abc " has length 6 and passes.
        val email = emailField.text.toString().trim()
        val password = passwordField.text.toString()

        if (email.isEmpty()) {
            showError(getString(R.string.auth_error_email_required))
            emailField.requestFocus()
            return
        }
        if (password.isEmpty()) {
            showError(getString(R.string.auth_error_password_required))
            passwordField.requestFocus()
            return
        }
        // The six-character minimum applies only to registration. Login accepts any non-empty
        // password.
        if (mode == Mode.REGISTER && password.length < 6) {
            showError(getString(R.string.auth_error_password_too_short))
            passwordField.requestFocus()
            return
        }

        // The flag is set before launching, so a second tap is rejected by the guard at the top
        // even before the coroutine starts.
        setInFlight(true)
        lifecycleScope.launch {
            // Pair(loggedIn, registered)
            val result = runCatching {
                when (mode) {
                    Mode.LOGIN -> {
                        apiClient.login(email = email, password = password)
                        true to false
                    }
                    Mode.REGISTER -> {
                        apiClient.register(
                            email = email,
                            password = password,
                            installationId = storage.getInstallationId(),
                        )
                        false to true
                    }
                }
            }
            // The flag is cleared before the result is handled so that switchMode in the
            // registration branch is not ignored by its own inFlight guard.
            setInFlight(false)
            result
                .onSuccess { (loggedIn, registered) ->
                    if (loggedIn) {
                        goToMain()
                    } else if (registered) {
                        // Возврат на LOGIN с пустым паролем и подсказкой.
                        switchMode(Mode.LOGIN)
                        // The password is cleared after the switch, while the email stays, ready
                        // for the login that follows.
                        passwordField.text?.clear()
                        showSuccess(getString(R.string.auth_register_check_email))
                    }
                }
                .onFailure { error -> showError(error.extractErrorMessage()) }
        }
    }

    private fun goToMain() {
        // CLEAR_TASK together with NEW_TASK starts MainActivity as the only activity in a fresh
        // task; finish then closes this activity.
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        finish()
    }

    /**
     * This disables every control that can call submit or switchMode. The input fields stay
     * editable.
     */
    private fun setInFlight(value: Boolean) {
        inFlight = value
        progress.visibility = if (value) View.VISIBLE else View.GONE
        primaryButton.isEnabled = !value
        primaryButton.alpha = if (value) 0.6f else 1.0f
        tabLogin.isEnabled = !value
        tabRegister.isEnabled = !value
        helperLink.isEnabled = !value
    }

    /**
     * showError and showSuccess each hide the other view, so at most one message is ever visible.
     */
    private fun showError(message: String) {
        errorView.text = message
        errorView.visibility = View.VISIBLE
        successView.visibility = View.GONE
    }

    private fun showSuccess(message: String) {
        successView.text = message
        successView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
    }

    private fun clearMessages() {
        errorView.visibility = View.GONE
        successView.visibility = View.GONE
    }

    /**
     * The server's text is shown only for a BackendApiException with a non-blank message. Every
     * other throwable maps to the generic string.
     */
    private fun Throwable.extractErrorMessage(): String {
        if (this is BackendApiException) {
            return message?.takeIf { it.isNotBlank() } ?: getString(R.string.auth_error_generic)
        }
        return getString(R.string.auth_error_generic)
    }

    /**
     * onCreate reads the extra with a default of false, so the notice appears only when a caller
     * explicitly passes true.
     */
    companion object {
        /** Intent extra: показать уведомление об истёкшей сессии. */
        const val EXTRA_SESSION_EXPIRED = "tech.elrerex.android.EXTRA_SESSION_EXPIRED"
    }
}
