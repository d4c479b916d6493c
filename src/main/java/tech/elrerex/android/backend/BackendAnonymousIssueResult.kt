package tech.elrerex.android.backend

/**
 * trialEndsAt stays a raw string; nothing here parses it or ties it to isTrialActive.
 */
data class BackendAnonymousIssueResult(
    val session: BackendSession,
    val issuedProfile: BackendIssuedProfile,
    val isTrialActive: Boolean,
    val trialEndsAt: String?,
    /**
     * True when the account has been soft-dropped to the free tier.
     */
    val isSoftDroppedToFree: Boolean,
    /**
     * Raw entitlements tier, e.g. `TRIAL`, `FREE`, `PRO_5`, `PRO_10`, `PREMIUM`;
     * null when unknown.
     */
    val entitlementsTier: String?,
)
