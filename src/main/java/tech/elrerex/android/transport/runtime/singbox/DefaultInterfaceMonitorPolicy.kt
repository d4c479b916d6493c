package tech.elrerex.android.transport.runtime.singbox

object DefaultInterfaceMonitorPolicy {
    /**
     * Keeps the cached default-interface signature only when the listener object is
     * unchanged; any other listener resets it to null so the next update is delivered.
     */
    fun signatureAfterListenerChange(
        previousListener: Any?,
        newListener: Any,
        cachedSignature: String?,
    ): String? =
        when {
            // This compares identity, not equality. A distinct but equal listener still clears the
            // cached signature.
            previousListener === newListener -> cachedSignature
            else -> null
        }
}
