/*
 * Shows the subscription plan catalogue, drawing cached plans at once and then refreshing them
 * from the backend inside lifecycleScope; with no cached plans, a skeleton placeholder stays up
 * until the fetch ends. onCreate takes the shared apiClient and storage from the application
 * container, binds the views and calls loadPlans. loadPlans first resolves the bootstrap, from
 * cache inside a five-minute window or else one network call, and an early-access flag in it
 * replaces the plan list with a single card. currentTier, taken from the bootstrap, is state that
 * renderPlans reads to mark the current plan and hide its upgrade button. The upgrade button on a
 * paid plan starts a checkout whose confirmation URL opens in a Custom Tab, with a plain view
 * intent as the fallback.
 */
package tech.elrerex.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.launch
import tech.elrerex.android.backend.BackendApiClient
import tech.elrerex.android.backend.BackendApiException
import tech.elrerex.android.backend.BackendBootstrap
import tech.elrerex.android.backend.BackendConfig
import tech.elrerex.android.backend.BackendPlan
import tech.elrerex.android.backend.BackendStorage
import tech.elrerex.android.backend.startCheckout

class PlansActivity : AppCompatActivity() {

    private lateinit var apiClient: BackendApiClient
    private lateinit var storage: BackendStorage
    private lateinit var loadingView: ProgressBar
    private lateinit var skeletonView: LinearLayout
    private lateinit var errorView: TextView
    private lateinit var emptyView: TextView
    private lateinit var scrollView: ScrollView
    private lateinit var listContainer: LinearLayout
    /**
     * Lowercased plan key of the user, or null when no bootstrap gives one; loadPlans sets it
     * before each renderPlans call because renderPlans reads it to pick the current card.
     */
    private var currentTier: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plans)

        // Requires ElreRexAndroidApp as the application class, otherwise the cast throws.
        val container = (application as ElreRexAndroidApp).backendContainer
        apiClient = container.apiClient
        storage = container.storage

        findViewById<TextView>(R.id.plansBackButton).setOnClickListener { finish() }
        loadingView = findViewById(R.id.plansLoading)
        skeletonView = findViewById(R.id.plansSkeleton)
        errorView = findViewById(R.id.plansError)
        emptyView = findViewById(R.id.plansEmpty)
        scrollView = findViewById(R.id.plansScroll)
        listContainer = findViewById(R.id.plansList)

        loadPlans()
    }

    private fun loadPlans() {
        // Hide error, empty and loading states before showing skeleton/cache.
        errorView.visibility = View.GONE
        emptyView.visibility = View.GONE
        loadingView.visibility = View.GONE

        // Stale-while-revalidate: если кэш уже есть — рендерим его сразу
        // и фоном обновляем. Иначе показываем skeleton-плейсхолдеры вместо
        // спиннера.
        val cachedPlans = storage.getPlans() ?: emptyList()
        val cachedBootstrap = storage.getBootstrap()
        val hasCache = cachedPlans.isNotEmpty()
        if (hasCache) {
            // Set before renderPlans so the cached cards already mark the tier the cached
            // bootstrap names.
            currentTier = currentPlanKey(cachedBootstrap)
            renderPlans(cachedPlans)
            skeletonView.visibility = View.GONE
            scrollView.visibility = View.VISIBLE
        } else {
            skeletonView.visibility = View.VISIBLE
            scrollView.visibility = View.GONE
        }
        lifecycleScope.launch {
            // Если bootstrap.isEarlyAccessMode — каталог планов не показываем,
            // рендерим готовую early-access карточку.
            val bootstrap = resolveBootstrap(cachedBootstrap)
            // Updating the tier before the comparison further down lets a tier change alone force
            // a re-render, even when the plan list itself is unchanged.
            currentTier = currentPlanKey(bootstrap)
            // Compared with true because the bootstrap can be null; null or false both go on to
            // the plan fetch.
            if (bootstrap?.isEarlyAccessMode == true) {
                skeletonView.visibility = View.GONE
                renderEarlyAccessCard()
                scrollView.visibility = View.VISIBLE
                return@launch
            }

            val result = runCatching { apiClient.fetchPlans() }
            // Hidden on success and on failure alike, so the placeholder never outlives the
            // request.
            skeletonView.visibility = View.GONE
            // Empty result with no cache shows the empty view; an empty result with a cache keeps
            // the cached cards. A non-empty result re-renders when there was no cache, the plans
            // differ or the tier moved. Example: 3 cached plans, the same 3 fetched and tier
            // "free" both times, so no re-render and the scroll view just stays visible.
            result.onSuccess { plans ->
                if (plans.isEmpty()) {
                    // Если кэша не было — показываем empty.
                    // Если кэш был и обновление вернуло пусто — оставляем кэш.
                    if (!hasCache) {
                        emptyView.visibility = View.VISIBLE
                        scrollView.visibility = View.GONE
                    }
                } else if (!hasCache || !plansEqual(cachedPlans, plans) ||
                    currentTier != currentPlanKey(cachedBootstrap)
                ) {
                    renderPlans(plans)
                    scrollView.visibility = View.VISIBLE
                } else {
                    scrollView.visibility = View.VISIBLE
                }
            }
            // With a cache the cached cards stay on screen and the failure shows no message.
            result.onFailure {
                if (!hasCache) {
                    errorView.text = getString(R.string.plans_error_generic)
                    errorView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Stale-while-revalidate для bootstrap: используем кэш если не старше
     * [BOOTSTRAP_FRESHNESS_WINDOW_MS], иначе — один свежий fetch. При сетевой
     * ошибке возвращаем кэш (fallback) либо null.
     */
    private suspend fun resolveBootstrap(cached: BackendBootstrap?): BackendBootstrap? {
        // A value of 0 or below counts as never cached and forces a fetch. Example: cached 240000
        // ms ago is under the 300000 ms window and is returned; at 360000 ms a fetch runs, and if
        // it fails the stale cache is still returned.
        val cachedAt = storage.getBootstrapCachedAtEpochMs()
        val ageMs = System.currentTimeMillis() - cachedAt
        val fresh = cached != null && cachedAt > 0L && ageMs < BOOTSTRAP_FRESHNESS_WINDOW_MS
        if (fresh) return cached
        val network = runCatching { apiClient.bootstrap() }.getOrNull()
        return network ?: cached
    }

    /**
     * True only when sizes match, the id sets match and each new plan equals (by equals) the old
     * plan with the same code. Example: same ids but one price changed gives false. associateBy
     * keeps the last plan for a repeated code.
     */
    private fun plansEqual(a: List<BackendPlan>, b: List<BackendPlan>): Boolean {
        if (a.size != b.size) return false
        val aIds = a.map { it.id }.toSet()
        val bIds = b.map { it.id }.toSet()
        if (aIds != bIds) return false
        val aByCode = a.associateBy { it.code }
        return b.all { aByCode[it.code] == it }
    }

    /**
     * Render a single early-access card in place of the plans catalogue.
     * Uses the existing bg_plans_card_current background.
     */
    private fun renderEarlyAccessCard() {
        listContainer.removeAllViews()
        val density = resources.displayMetrics.density
        // Converts dp to pixels with the screen density and truncates; at density 2.0, dp(20) is
        // 40 px.
        fun dp(v: Int) = (v * density).toInt()

        // Uses the same background as the highlighted current-plan card in renderPlans.
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(24))
            setBackgroundResource(R.drawable.bg_plans_card_current)
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            lp.setMargins(0, dp(4), 0, dp(4))
            layoutParams = lp
        }

        val title = TextView(this).apply {
            text = getString(R.string.plans_early_access_title)
            setTextColor(0xFFFFFFE6.toInt())
            textSize = 18f
            typeface = android.graphics.Typeface.create("sans-serif-black", android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, dp(12))
        }
        card.addView(title)

        val body = TextView(this).apply {
            text = getString(R.string.plans_early_access_body)
            setTextColor(0xFFCDD9EE.toInt())
            textSize = 14f
            setLineSpacing(dp(2).toFloat(), 1f)
            setPadding(0, 0, 0, dp(16))
        }
        card.addView(body)

        // Learn-more link → opens the web /early-access page.
        // Locale-aware URL; host depends on whether BackendConfig points at staging.
        val learnMore = TextView(this).apply {
            text = getString(R.string.plans_early_access_learn_more)
            setTextColor(0xFF7EC8FF.toInt())
            textSize = 13f
            typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
            setOnClickListener {
                // Only "ru" and "en" are kept as the path language; any other language, such as
                // "de", becomes "en".
                val lang = resources.configuration.locales[0].language.lowercase().let {
                    if (it == "ru" || it == "en") it else "en"
                }
                // The host is chosen by whether the configured API base URL contains "staging" in
                // any case.
                val host = if (BackendConfig.apiBaseUrl.contains("staging", ignoreCase = true)) {
                    "https://staging.appsite.example"
                } else {
                    "https://app.appsite.example"
                }
                val target = host + "/" + lang + "/early-access"
                // A failing startActivity, such as when no app handles the URL, is caught and
                // ignored, so the tap simply does nothing.
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                }
            }
        }
        card.addView(learnMore)

        listContainer.addView(card)
    }

    private fun renderPlans(plans: List<BackendPlan>) {
        listContainer.removeAllViews()
        // Ascending by sortOrder, then by priceRub for equal sortOrder; sortedWith is stable, so
        // full ties keep the backend order.
        val sortedPlans = plans.sortedWith(compareBy({ it.sortOrder }, { it.priceRub }))
        val isRussian = resources.configuration.locales[0].language == "ru"
        for (plan in sortedPlans) {
            val card = layoutInflater.inflate(R.layout.plan_card, listContainer, false)
            // Both sides are lowercase, since currentPlanKey lowercases the tier; a null tier
            // marks no card as current.
            val isCurrent = currentTier != null && plan.code.lowercase() == currentTier
            // Zero or negative prices show the free label; other prices are divided by 100 before
            // formatting, so 29900 is shown as 299.
            val price = if (plan.priceRub <= 0) {
                getString(R.string.plans_price_free)
            } else {
                getString(R.string.plans_price_rub, plan.priceRub / 100)
            }
            // Catalogue lines become "•" bullets, one per line; only when the catalogue gives none
            // does the text fall back to the pro or free string by premiumAccess.
            val featuresText = catalogueDescription(plan, isRussian).takeIf { it.isNotEmpty() }
                ?.joinToString(separator = "\n") { "• $it" }
                ?: if (plan.premiumAccess) {
                    getString(R.string.plans_features_pro)
                } else {
                    getString(R.string.plans_features_free)
                }
            card.findViewById<TextView>(R.id.planCardTitle).text =
                catalogueTitle(plan, isRussian)
            card.findViewById<TextView>(R.id.planCardPrice).text = price
            card.findViewById<TextView>(R.id.planCardDeviceLimit).text =
                getString(R.string.plans_device_limit, plan.deviceLimit)
            card.findViewById<TextView>(R.id.planCardFeatures).text = featuresText
            card.findViewById<TextView>(R.id.planCardCurrentPill).visibility =
                if (isCurrent) View.VISIBLE else View.GONE
            val upgrade = card.findViewById<TextView>(R.id.planCardUpgrade)
            // The upgrade button appears only on paid plans (premium and price above zero) that
            // are not the user's current plan.
            if (!isCurrent && isPaid(plan)) {
                upgrade.visibility = View.VISIBLE
                upgrade.setOnClickListener { startCheckout(plan) }
            } else {
                upgrade.visibility = View.GONE
            }
            // Only the current card gets the highlight; the others keep the background of the
            // inflated plan_card layout.
            if (isCurrent) {
                card.setBackgroundResource(R.drawable.bg_plans_card_current)
            }
            listContainer.addView(card)
        }
    }

    private fun isPaid(plan: BackendPlan): Boolean =
        plan.premiumAccess && plan.priceRub > 0

    /**
     * planCode wins over entitlementsTier; if both are null, or there is no bootstrap, the result
     * is null.
     */
    private fun currentPlanKey(bootstrap: BackendBootstrap?): String? =
        (bootstrap?.planCode ?: bootstrap?.entitlementsTier)?.lowercase()

    /**
     * Resolves the per-locale title via the catalogue fields
     * (displayNameRu/displayNameEn, trimmed, blank ones skipped). The device
     * locale wins; fall back to the other locale, then to `displayName`.
     */
    private fun catalogueTitle(plan: BackendPlan, isRussian: Boolean): String {
        val ru = plan.displayNameRu?.trim()?.takeIf { it.isNotEmpty() }
        val en = plan.displayNameEn?.trim()?.takeIf { it.isNotEmpty() }
        // Example: a Russian device with a blank Russian name and "Pro" in English gets "Pro".
        val preferred = if (isRussian) ru ?: en else en ?: ru
        return preferred ?: plan.displayName
    }

    /**
     * Резолвит описание тарифа по локали устройства через каталогные поля
     * descriptionRu/descriptionEn. Берём строки primary-локали, при пустом —
     * fallback на другую; строки обрезаются, пустые отбрасываются. Возвращает []
     * если каталог ничего не отдал (render-site падает на фолбэк по premiumAccess).
     */
    private fun catalogueDescription(plan: BackendPlan, isRussian: Boolean): List<String> {
        val primary = if (isRussian) plan.descriptionRu else plan.descriptionEn
        val fallback = if (isRussian) plan.descriptionEn else plan.descriptionRu
        // The fallback is chosen only when the primary list itself is empty; blanks are dropped
        // afterwards, so a primary list of only blank strings gives an empty result.
        return (primary.ifEmpty { fallback })
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    private fun startCheckout(plan: BackendPlan) {
        Toast.makeText(this, R.string.plans_checkout_opening, Toast.LENGTH_SHORT).show()
        // The toast shows at once, before the request, which runs in lifecycleScope.
        lifecycleScope.launch {
            val result = runCatching {
                apiClient.startCheckout(
                    plan.code.lowercase(),
                    UUID.randomUUID().toString()
                )
            }
            result.onSuccess { openCustomTab(it.confirmationUrl) }
            result.onFailure { error ->
                val message = (error as? BackendApiException)?.message
                    ?: getString(R.string.plans_checkout_error_generic)
                Toast.makeText(this@PlansActivity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Open the checkout confirmation page via Chrome Custom Tabs.
     *
     * Falls back to a plain ACTION_VIEW intent targeting a specific
     * browser package (NOT FLAG_ACTIVITY_NEW_TASK).
     */
    private fun openCustomTab(url: String) {
        val uri = Uri.parse(url)
        // Resolved once and reused, so both the Custom Tab and the fallback aim at the same
        // browser when one is found.
        val customTabsPackage = resolveCustomTabsBrowserPackage()

        val customTabsLaunched = runCatching {
            val tabIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            customTabsPackage?.let { tabIntent.intent.setPackage(it) }
            // Any exception from launchUrl, such as no activity to handle it, makes isSuccess
            // false and leads to the plain intent below.
            tabIntent.launchUrl(this, uri)
        }.isSuccess
        if (customTabsLaunched) return

        // No FLAG_ACTIVITY_NEW_TASK, so the browser opens in the caller's task.
        // Pin the intent to the resolved browser package when one is known.
        runCatching {
            val fallback = Intent(Intent.ACTION_VIEW, uri).apply {
                // Prefers the Custom Tabs browser, then the default browser; if both are null the
                // intent is left unpinned and the system picks a handler.
                val target = customTabsPackage ?: resolveDefaultBrowserPackage()
                target?.let { setPackage(it) }
            }
            startActivity(fallback)
        }
    }

    private fun resolveCustomTabsBrowserPackage(): String? =
        CustomTabsClient.getPackageName(this, /* targetPackages = */ null)

    private fun resolveDefaultBrowserPackage(): String? {
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://appsite.example"))
        // The probe URL only serves to find which activity handles https links; with no match the
        // method returns null.
        val info = packageManager.resolveActivity(probe, 0) ?: return null
        val pkg = info.activityInfo?.packageName ?: return null
        // Skip the system resolver/chooser packages.
        return pkg.takeIf { it != "android" && !it.startsWith("com.android.internal") }
    }

    companion object {
        /** Freshness window for cached bootstrap on the plans screen. */
        private const val BOOTSTRAP_FRESHNESS_WINDOW_MS: Long = 5 * 60 * 1000L

        /**
         * Only builds the explicit intent; the caller must start it.
         */
        fun createIntent(activity: AppCompatActivity): Intent =
            Intent(activity, PlansActivity::class.java)
    }
}
