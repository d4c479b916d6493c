package tech.elrerex.android

import android.content.Intent
import kotlinx.coroutines.CoroutineScope

internal class LogoutAndFinish(private val activity: MainActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Disconnect from any active tunnel first; a failure here
        // must not block the logout.
        runCatching { activity.controller.disconnect() }
        activity.backendApiClient.logout()
        activity.backendBootstrap = null
        activity.toast(R.string.account_logout_success)
        // NEW_TASK with CLEAR_TASK wipes the whole task, so Back from the auth screen cannot
        // return into the logged-out MainActivity.
        val intent = Intent(activity, AuthActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
        )
        activity.startActivity(intent)
        activity.finish()
    }
}
