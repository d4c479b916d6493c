/*
 * Value holder for a backend announcement whose link label and URL may each be null.
 */
package tech.elrerex.android.backend

data class BackendAnnouncement(
    val enabled: Boolean,
    val text: String,
    val linkText: String?,
    val linkUrl: String?,
)
