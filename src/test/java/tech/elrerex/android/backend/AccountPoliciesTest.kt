/*
 * Pins AccountTierBadgePolicy and AccountIdentityPolicy with fixed input tables. Each assert is
 * one case, so a failing line names the rule that changed.
 */
package tech.elrerex.android.backend

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The account chip rules: tier badge precedence, catalogue label and identity checks. */
class AccountPoliciesTest {
    private fun badge(tier: String?, status: String? = "ACTIVE", early: Boolean = false, has: Boolean = true) =
        AccountTierBadgePolicy.decide(hasBootstrap = has, isEarlyAccessMode = early, tierRaw = tier, statusRaw = status)

    @Test
    fun badgeFollowsTierPrecedence() {
        // Without a bootstrap the badge is UNKNOWN, even when early access and a tier are given.
        assertEquals(AccountBadge.UNKNOWN, badge("PRO_10", early = true, has = false))
        assertEquals(AccountBadge.EARLY_ACCESS, badge("trial", status = "trial", early = true))
        // A trial status outranks the PRO_10 tier. The next line shows that tier text containing
        // "trial" also gives TRIAL.
        assertEquals(AccountBadge.TRIAL, badge("PRO_10", status = "trial"))
        assertEquals(AccountBadge.TRIAL, badge("pro_10_trial"))
        assertEquals(AccountBadge.PRO_10, badge("pro10"))
        // "PREMIUM_PRO_5" gives PRO_5, not PREMIUM, and bare "pro" also gives PRO_5. "FREE_PLUS"
        // below is not FREE.
        assertEquals(AccountBadge.PRO_5, badge("PREMIUM_PRO_5"))
        assertEquals(AccountBadge.PRO_5, badge("pro"))
        assertEquals(AccountBadge.PREMIUM, badge("premium"))
        assertEquals(AccountBadge.FREE, badge("free"))
        assertEquals(AccountBadge.UNKNOWN, badge("FREE_PLUS"))
        assertEquals(AccountBadge.UNKNOWN, badge(null))
        // filter keeps enum declaration order, so this also fixes the relative order of the five
        // premium badges; FREE and UNKNOWN are not premium.
        assertEquals(
            listOf(AccountBadge.EARLY_ACCESS, AccountBadge.TRIAL, AccountBadge.PRO_10, AccountBadge.PRO_5, AccountBadge.PREMIUM),
            AccountBadge.values().filter(AccountTierBadgePolicy::isPremium),
        )
    }

    @Test
    fun catalogueLabelPrefersLanguageAndSkipsBadgesWithOwnCopy() {
        // TRIAL yields null even when both labels are present.
        assertNull(AccountTierBadgePolicy.catalogueLabel(AccountBadge.TRIAL, "Проба", "Trial", isRussian = true))
        assertEquals("Про", AccountTierBadgePolicy.catalogueLabel(AccountBadge.PRO_5, " Про ", "Pro", isRussian = true))
        // Labels are trimmed, and when the third argument is blank the second one is returned,
        // even with isRussian false.
        assertEquals("Про", AccountTierBadgePolicy.catalogueLabel(AccountBadge.PRO_5, "Про", "  ", isRussian = false))
    }

    @Test
    fun identityRules() {
        assertTrue(AccountIdentityPolicy.bootstrapContradictsSession(true, "a@b.test"))
        assertFalse(AccountIdentityPolicy.bootstrapContradictsSession(true, " "))
        assertFalse(AccountIdentityPolicy.chipTapShouldOpenSignIn(true, "a@b.test", hasSession = false))
        // In these four cases, when the first flag is true the result follows the email: a null
        // email opens sign-in despite a live session, a real one does not. When the flag is false
        // the result follows hasSession.
        assertTrue(AccountIdentityPolicy.chipTapShouldOpenSignIn(true, null, hasSession = true))
        assertTrue(AccountIdentityPolicy.chipTapShouldOpenSignIn(false, "", hasSession = false))
        assertFalse(AccountIdentityPolicy.chipTapShouldOpenSignIn(false, null, hasSession = true))
    }
}
