package tech.elrerex.android

import android.widget.EditText
import android.widget.Toast
import tech.elrerex.android.backend.login

internal class LoginAction(
    private val activity: MainActivity,
    private val emailInput: EditText,
    private val passwordInput: EditText,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            activity.backendApiClient.login(emailInput.text.toString(), passwordInput.text.toString())
        }
        // Bootstrap is fetched only after a successful login; a failed bootstrap keeps the previous
        // value. On login failure the toast falls back to "unknown error" when the exception has
        // no message.
        if (result.isSuccess) {
            runCatching { activity.backendBootstrap = activity.backendApiClient.bootstrap() }
            activity.toast(R.string.account_login_success)
        }
        result.onFailure { exception ->
            Toast.makeText(activity, activity.getString(R.string.account_login_failed, exception.message ?: "unknown error"), Toast.LENGTH_LONG).show()
        }
    }
}
