/*
 * Uses one content area that holds either the report fragment or an adapters page built in code.
 * onCreate takes the test ad from IntegrationViews.activeTestAd and builds the report. Clicks on
 * the generated ids open the adapters page or flip the simulated reward, and onDestroy reports the
 * reward and the dismissal once the page finishes. goBackToStart undoes showAdaptersPage.
 */
package com.velvovik.internal.integration

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.FragmentActivity
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R

/**
 * The integration page: hosts [IntegrationPageFragment] with the integration report of the CAS id
 * passed in [MANAGER_ID_KEY], and a second page with the state of each mediation adapter.
 *
 * When a [TestNativeAd] is shown full screen it opens this page as its ad screen: the page then
 * reports the ad shown, offers to simulate an ad click and, for rewarded ads, the reward, and
 * reports the ad dismissed when closed.
 */
class IntegrationPageActivity : FragmentActivity(), View.OnClickListener {

    /**
     * The integration report of the CAS id; null when the page was started without one.
     */
    internal var report: IntegrationReport? = null
        private set

    /**
     * The test ad this page shows, or null for a plain integration page.
     */
    var ad: TestNativeAd? = null
        private set

    /**
     * Id of the row that opens the adapters page.
     */
    val infoButtonId = View.generateViewId()

    /**
     * Id of the row that switches the simulated reward on and off.
     */
    val iconToggleId = View.generateViewId()

    /**
     * True when the page is opened anew: the intro animations run and the close button appears
     * after them. A page restored from a saved state shows the close button at once.
     */
    var isBackEnabled = false
        private set

    /**
     * Both start false, so a page that never called setRewarded reports no reward.
     */
    private var isRewarded = false
    private var rewardEarned = false
    /**
     * Non-null while the adapters page is shown; it stops a second build and lets goBackToStart
     * find the view to remove.
     */
    private var adaptersPage: View? = null
    private var backCallback: BackPressCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cas_ip_activity_main)
        isBackEnabled = savedInstanceState == null

        val ad = IntegrationViews.activeTestAd
        this.ad = ad
        // The intent extra wins over the ad's own id. With neither, report stays null and the
        // adapters page never opens. The format falls back the same way and ends at interstitial.
        val casId = intent.getStringExtra(MANAGER_ID_KEY) ?: ad?.casId
        if (casId != null) {
            val format = intent.getIntExtra(
                FORMAT_ID_KEY,
                (ad?.format ?: AdFormat.INTERSTITIAL).value
            )
            report = IntegrationReport(applicationContext, casId, format)
        }

        findViewById<View>(R.id.cas_ip_close).apply {
            setOnClickListener(this@IntegrationPageActivity)
            visibility = if (isBackEnabled) View.INVISIBLE else View.VISIBLE
        }

        // After a recreation the fragment manager restores the fragment and the ad was already
        // reported, so both steps run only on the first creation. Adding the fragment again would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.cas_ip_fragment_container, IntegrationPageFragment())
                .commit()
            if (ad != null) {
                ad.listener?.let {
                    it.onAdShowed(ad)
                    it.onAdImpression(ad)
                }
            }
        }
    }

    /**
     * Called by the page of a rewarded ad: the reward is earned on close unless switched off with
     * the [iconToggleId] row.
     */
    fun setRewarded() {
        isRewarded = true
        rewardEarned = true
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            infoButtonId -> showAdaptersPage()
            iconToggleId -> {
                rewardEarned = !rewardEarned
                // The child tagged Icon follows the new state: it is visible while the reward will
                // be earned.
                v.findViewWithTag<View>("Icon")?.visibility =
                    if (rewardEarned) View.VISIBLE else View.INVISIBLE
            }
            R.id.cas_ip_close -> finish()
        }
    }

    private fun showAdaptersPage() {
        val report = report ?: return
        if (adaptersPage != null) return
        val container = findViewById<FrameLayout>(R.id.cas_ip_fragment_container)
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        for (item in report.adapterRows) {
            val section = IntegrationViews.createContainerLayout(
                this, IntegrationViews.createRoundedBackground(this)
            )
            section.orientation = LinearLayout.VERTICAL
            val header = section.addLabelView(item.name, null)
            header.gravity = Gravity.CENTER
            header.setTypeface(header.typeface, Typeface.BOLD)
            // Each name is preset because bind keeps it whenever the result label is empty.
            section.addView(InfoRowView(this).apply { titleView.text = "Adapter" }.bind(item.version))
            section.addView(InfoRowView(this).apply { titleView.text = "SDK" }.bind(item.sdk))
            section.addView(
                InfoRowView(this).apply { titleView.text = "Configuration" }.bind(item.config)
            )
            content.addView(section)
        }
        val page = ScrollView(this)
        page.addView(content)
        // The fragment views are hidden, not removed, so going back only shows them again and the
        // fragment keeps its state.
        for (index in 0 until container.childCount) {
            container.getChildAt(index).visibility = View.GONE
        }
        container.addView(page)
        adaptersPage = page

        val callback = BackPressCallback(this)
        // With the activity as lifecycle owner, the dispatcher drops the callback on destroy.
        // While registered, the callback takes the back press instead of the page closing.
        onBackPressedDispatcher.addCallback(this, callback)
        backCallback = callback
    }

    override fun onDestroy() {
        // A configuration change destroys the activity without finishing it, so these events fire
        // once, when the page is really left. The reward goes out before the dismissal; a rewarded
        // ad with the toggle switched off reports only onAdDismissed.
        if (isFinishing) {
            ad?.let { ad ->
                ad.listener?.let {
                    if (isRewarded && rewardEarned) it.onUserEarnedReward(ad)
                    it.onAdDismissed(ad)
                }
            }
        }
        super.onDestroy()
    }

    companion object {
        private const val MANAGER_ID_KEY = "com.cas.prop.manager.id"
        private const val FORMAT_ID_KEY = "com.cas.prop.format.id"

        /**
         * Leaves the adapters page and shows the integration report again.
         */
        @JvmStatic
        fun goBackToStart(activity: IntegrationPageActivity) {
            // The callback is removed even when no page is open, so a stale one cannot keep
            // catching back presses.
            activity.backCallback?.remove()
            activity.backCallback = null
            val page = activity.adaptersPage ?: return
            activity.adaptersPage = null
            val container = activity.findViewById<FrameLayout>(R.id.cas_ip_fragment_container)
            container.removeView(page)
            for (index in 0 until container.childCount) {
                container.getChildAt(index).visibility = View.VISIBLE
            }
        }
    }
}
