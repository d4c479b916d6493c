package tech.elrerex.android.backend

/**
 * Decides how the account chip reacts when the bootstrap data and the stored
 * session disagree about the signed-in identity.
 */
object AccountIdentityPolicy {
    /**
     * Blank emails count as absent, so they never contradict the bootstrap.
     */
    fun bootstrapContradictsSession(
        bootstrapSaysAnonymous: Boolean,
        sessionEmail: String?,
    ): Boolean = bootstrapSaysAnonymous &&
        !sessionEmail.isNullOrBlank()

    /**
     * A non-blank session email always blocks sign-in, whatever the other flags say.
     */
    fun chipTapShouldOpenSignIn(
        bootstrapSaysAnonymous: Boolean,
        sessionEmail: String?,
        hasSession: Boolean,
    ): Boolean = sessionEmail.isNullOrBlank() && (bootstrapSaysAnonymous || !hasSession)
}
