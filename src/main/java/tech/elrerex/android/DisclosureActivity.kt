package tech.elrerex.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import tech.elrerex.android.backend.BackendConfig
import tech.elrerex.android.backend.BackendStorage

/**
 * Shows the VPN disclosure and records the user's consent via
 * `BackendStorage.saveVpnDisclosureAccepted(true)`.
 *
 * Navigation model:
 *  - Accept -> persist flag, setResult(RESULT_OK), finish.
 *  - Cancel / back -> setResult(RESULT_CANCELED), finish.
 */
class DisclosureActivity : AppCompatActivity() {
    /**
     * Built from the application context, so it holds no reference to this activity.
     */
    private lateinit var storage: BackendStorage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclosure)
        storage = BackendStorage(applicationContext)

        findViewById<TextView>(R.id.disclosureButtonAccept).setOnClickListener {
            // Persisted before finishing, so a caller handling RESULT_OK already sees the flag.
            storage.saveVpnDisclosureAccepted(true)
            setResult(RESULT_OK)
            finish()
        }
        findViewById<TextView>(R.id.disclosureButtonCancel).setOnClickListener {
            // Writes nothing: an acceptance stored earlier stays stored.
            setResult(RESULT_CANCELED)
            finish()
        }
        findViewById<TextView>(R.id.disclosurePrivacyLink).setOnClickListener {
            openPrivacyPolicy()
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // System back is treated identically to Cancel: bail without
        // persisting acceptance.
        setResult(RESULT_CANCELED)
        // setResult must come before super, which finishes the activity.
        super.onBackPressed()
    }

    /**
     * Opens the /privacy page in the user's current UI locale, falling back
     * to "en".
     */
    private fun openPrivacyPolicy() {
        // Primary locale's language only, e.g. "pt-BR" gives ".../pt/privacy"; no locale or a
        // blank language gives "en".
        val lang = resources.configuration.locales.let { locales ->
            (if (locales.size() > 0) locales[0]?.language else null)
                ?.lowercase()
                ?.takeIf { it.isNotBlank() }
        } ?: "en"
        val host = if (BackendConfig.apiBaseUrl.contains("staging", ignoreCase = true)) {
            "https://staging.vpnhost.example"
        } else {
            "https://app.vpnhost.example"
        }
        val url = "$host/$lang/privacy"
        try {
            // Throws when no app can view the URL; the toast replaces a crash.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
            Toast.makeText(this, getString(R.string.external_link_open_error), Toast.LENGTH_SHORT).show()
        }
    }
}
