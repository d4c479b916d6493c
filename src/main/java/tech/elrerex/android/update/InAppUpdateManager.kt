/*
 * Drives the Play Core flexible update flow. Construction registers an install-state listener, and
 * attach supplies the result launcher that checkForUpdate needs. checkForUpdate then either starts
 * the consent flow or reports an update that is already downloaded, and completeFlexibleUpdate
 * asks Play to install it. Both the listener and the check call onDownloadComplete on DOWNLOADED,
 * so the callback can run more than once.
 */
package tech.elrerex.android.update

import android.content.Context
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * In-app update via the Play Core flexible flow. [onDownloadComplete] is invoked
 * once the update has been downloaded so the activity can prompt a restart.
 */
class InAppUpdateManager(
    activity: AppCompatActivity,
    private val onDownloadComplete: () -> Unit,
) {

    companion object {
        private const val TAG = "InAppUpdateManager"

        /** Builds the Play manager; a test hands in the library's FakeAppUpdateManager here. */
        @VisibleForTesting
        internal var managerFactory: (Context) -> AppUpdateManager = AppUpdateManagerFactory::create
    }

    /**
     * The manager is built once per instance through the swappable factory, so a test must set
     * managerFactory before it constructs this class.
     */
    private val appUpdateManager: AppUpdateManager = managerFactory(activity.applicationContext)
    private var updateLauncher: ActivityResultLauncher<IntentSenderRequest>? = null

    private val installStateListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            Log.i(TAG, "flexible update downloaded — activity should prompt restart")
            onDownloadComplete()
        }
    }

    /**
     * The listener is registered only here, so after detach a later attach does not restore it,
     * and a new instance is needed to hear downloads again.
     */
    init {
        appUpdateManager.registerListener(installStateListener)
    }

    fun attach(launcher: ActivityResultLauncher<IntentSenderRequest>) {
        updateLauncher = launcher
    }

    fun detach() {
        appUpdateManager.unregisterListener(installStateListener)
        updateLauncher = null
    }

    fun checkForUpdate() {
        // With no launcher the consent flow cannot be shown, so the check is dropped, not queued.
        val launcher = updateLauncher ?: run {
            Log.w(TAG, "checkForUpdate called before attach() — skipping")
            return
        }

        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                val updateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                val flexibleAllowed = info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)

                // Both conditions must hold. An available update that disallows FLEXIBLE falls
                // through to the next branch and does nothing unless it is already downloaded.
                if (updateAvailable && flexibleAllowed) {
                    Log.i(TAG, "flexible update available — launching consent flow")
                    // A throw here is only logged, so a failed launch leaves the update unstarted
                    // without breaking the success listener.
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                            info,
                            launcher,
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(),
                        )
                    } catch (t: Throwable) {
                        Log.w(TAG, "failed to start update flow: ${t.message}")
                    }
                } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    // This branch reports a download that finished without the listener reporting
                    // it to this instance.
                    onDownloadComplete()
                }
            }
            .addOnFailureListener { t ->
                Log.d(TAG, "appUpdateInfo failed: ${t.message}")
            }
    }

    fun completeFlexibleUpdate() {
        appUpdateManager.completeUpdate()
    }
}
