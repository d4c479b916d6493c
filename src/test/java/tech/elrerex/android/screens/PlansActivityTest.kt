/*
 * Tests the plans screen. Cached plans from storage render first, then the list fetched from the
 * backend replaces them. The bootstrap decides which card is marked current, or whether a single
 * early-access card shows instead. cards reads the children of the plans list, and text and shown
 * look into one card by id. Tests that need an account call signedIn first, and waitFor idles the
 * main looper while fetches run on other threads.
 */
package tech.elrerex.android.screens

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.elrerex.android.PlansActivity
import tech.elrerex.android.R
import tech.elrerex.android.backend.BackendBootstrap
import tech.elrerex.android.backend.BackendPlan

@RunWith(RobolectricTestRunner::class)
class PlansActivityTest {
    private fun open() = Robolectric.buildActivity(PlansActivity::class.java).setup().get()

    private val PlansActivity.cards get() = findViewById<LinearLayout>(R.id.plansList).let { list -> (0 until list.childCount).map(list::getChildAt) }
    private fun View.text(id: Int) = findViewById<TextView>(id)
    private fun View.shown(id: Int) = text(id).visibility == View.VISIBLE

    @Test
    fun cachedPlansShowAtOnceThenFreshOnesSortedWithTheCurrentPlanMarked() {
        signedIn()
        // With exactly one cached plan, the first frame must show just that card before any fetch
        // returns.
        storage.savePlans(listOf(BackendPlan("cached", "cached", "Cached plan", 1, 0, emptyList(), false, 0, false)))
        val a = open()
        assertEquals(listOf("Cached plan"), a.cards.map { it.text(R.id.planCardTitle).text.toString() })

        waitFor { a.cards.size == 3 }
        // Destructuring relies on the fetch returning exactly three plans, as the wait above
        // ensures, in the order asserted next.
        val (free, pro5, pro10) = a.cards
        assertEquals(listOf("Free", "Pro 5", "Pro 10"), a.cards.map { it.text(R.id.planCardTitle).text.toString() })
        // A new account is on the free plan: marked current, no upgrade; paid plans offer one.
        assertTrue(free.shown(R.id.planCardCurrentPill) && !free.shown(R.id.planCardUpgrade))
        assertEquals(a.getString(R.string.plans_price_free), free.text(R.id.planCardPrice).text)
        assertTrue(!pro5.shown(R.id.planCardCurrentPill) && pro5.shown(R.id.planCardUpgrade) && pro10.shown(R.id.planCardUpgrade))
        assertEquals(a.getString(R.string.plans_price_rub, 299), pro5.text(R.id.planCardPrice).text)
        assertEquals(a.getString(R.string.plans_device_limit, 5), pro5.text(R.id.planCardDeviceLimit).text)
    }

    @Test
    fun unchangedPlansAreRedrawnWhenTheFreshBootstrapChangesTheCurrentPlan() {
        signedIn()
        // Fetching here first means the screen starts with the same plans it will fetch again, so
        // only the current plan can change the drawing.
        runBlocking { app.backendContainer.apiClient.fetchPlans() }
        // This cached bootstrap names PRO_5 as the plan while the new account is on free. The wait
        // below expects the first card, not the second, to end up marked current.
        storage.saveBootstrap(BackendBootstrap("u1", null, "PRO_5", "ACTIVE", true, true, emptyList(), null, null, emptyList(), null))
        // A cache time of 0 makes the stored bootstrap look old, so the screen asks for a fresh
        // one.
        app.getSharedPreferences("elrerex_android_backend", 0).edit().putLong("last_bootstrap_cached_at", 0).commit()
        val a = open()
        waitFor { a.cards[0].shown(R.id.planCardCurrentPill) && !a.cards[1].shown(R.id.planCardCurrentPill) }
    }

    @Test
    fun upgradeStartsCheckoutAndOpensItsConfirmationInACustomTab() {
        signedIn()
        val a = open()
        waitFor { a.cards.size == 3 }
        a.cards[1].text(R.id.planCardUpgrade).performClick()
        var tab: Intent? = null
        // nextStartedActivity hands each started intent out only once, so the first one seen is
        // kept in tab for the assertions.
        waitFor { shadowOf(a).nextStartedActivity?.also { tab = it } != null }
        assertEquals(Intent.ACTION_VIEW, tab!!.action)
        assertTrue(tab!!.dataString!!.startsWith("http"))
        // This extra is the Custom Tabs session key, which marks the intent as a custom tab
        // launch.
        assertTrue(tab!!.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test
    fun earlyAccessBootstrapShowsOneCardInsteadOfThePlans() {
        storage.saveBootstrap(
            BackendBootstrap(
                "u1", "me@example.test", "free", "ACTIVE", false, true, emptyList(), null, null,
                emptyList(), null, isEarlyAccessMode = true,
            ),
        )
        val a = open()
        waitFor { a.cards.size == 1 }
        // The early-access card is a LinearLayout. Its first child is the title, and its third
        // child is the link that is clicked next.
        val card = a.cards.single() as LinearLayout
        assertEquals(a.getString(R.string.plans_early_access_title), (card.getChildAt(0) as TextView).text)
        (card.getChildAt(2) as TextView).performClick()
        assertEquals("https://app.appsite.example/en/early-access", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun failedFetchWithoutACacheShowsTheError() {
        // The screen is opened and awaited inside the block, so its fetch goes to the unreachable
        // address. The property is restored before the assertions run.
        val a = withBackendDown {
            open().also { a -> waitFor { a.findViewById<View>(R.id.plansError).visibility == View.VISIBLE } }
        }
        assertEquals(a.getString(R.string.plans_error_generic), a.findViewById<TextView>(R.id.plansError).text)
        assertEquals(View.GONE, a.findViewById<View>(R.id.plansSkeleton).visibility)
    }
}
