/*
 * Exercises native ads in test mode. It covers loading through CASNativeLoader, binding into
 * CASNativeView, the built-in template for each size, expiry after destroy, and CASMediaView's
 * size limits. loadAds builds a manager for its own ID through start, then loads through a loader
 * whose callback and impression listener append to the list fields. It waits until enough ads have
 * arrived or one load has failed. The tests assert on those lists, which start empty because JUnit
 * makes a new instance for each test.
 */
package com.velvovik.sdk

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.sdk.android.R
import com.velvovik.sdk.nativead.CASMediaView
import com.velvovik.sdk.nativead.CASNativeLoader
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Native ads in test mode: the last-page source fills them with its test ad. */
@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    /**
     * Set by start, or directly by the tests that need no manager; views and loaders are built on
     * it.
     */
    private lateinit var activity: Activity
    private val loaded = mutableListOf<NativeAdContent>()
    private val failed = mutableListOf<AdError>()
    private val clicked = mutableListOf<NativeAdContent>()
    private val failedToShow = mutableListOf<AdError>()
    private val impressions = mutableListOf<AdContentInfo>()

    /**
     * Appends every load, load failure, show failure and click to the lists above; impressions
     * arrive through the loader's listener instead.
     */
    private val callback = object : NativeAdContentCallback() {
        override fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContentInfo) { loaded.add(nativeAd) }
        override fun onNativeAdFailedToLoad(error: AdError) { failed.add(error) }
        override fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) { failedToShow.add(error) }
        override fun onNativeAdClicked(nativeAd: NativeAdContent, ad: AdContentInfo) { clicked.add(nativeAd) }
    }

    /** Each test builds its own manager (a built id does not report initialization again). */
    private fun start(id: String) {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TestHost.start()
        var config: InitialConfiguration? = null
        CAS.buildManager().withCasId(id).withTestAdMode(true)
            .withConsentFlow(ConsentFlow(false))
            .withCompletionListener { config = it }
            .build(activity.application)
        TestHost.await { config != null }
    }

    private fun loadAds(id: String, count: Int): List<NativeAdContent> {
        start(id)
        val loader = CASNativeLoader(activity, id, callback)
        loader.onImpressionListener = OnAdImpressionListener { impressions.add(it) }
        loader.load(count)
        // && binds tighter than ||, so this waits either for enough ads with the loader idle, or
        // for any failure.
        TestHost.await(15_000) { loaded.size >= count && !loader.isLoading || failed.isNotEmpty() }
        // Comparing with an empty list puts the actual errors in the message if any load failed.
        assertEquals(emptyList<AdError>(), failed)
        return loaded.toList()
    }

    @Test
    fun loadedAdFillsTheAppsOwnAssetViews() {
        val ad = loadAds("native-bind", 1).single()
        assertEquals(AdFormat.NATIVE, ad.contentInfo.format)
        val view = CASNativeView(activity)
        // Each asset view is added to the native view before binding, so binding fills the app's
        // own views.
        view.headlineView = TextView(activity).also(view::addView)
        view.bodyView = TextView(activity).also(view::addView)
        view.callToActionView = Button(activity).also(view::addView)
        view.adLabelView = TextView(activity).also(view::addView)
        activity.setContentView(view)
        view.bindAdContent(ad)
        assertEquals(ad.headline, view.headlineView!!.text.toString())
        assertTrue(ad.headline!!.startsWith("Test"))
        assertEquals(ad.body, view.bodyView!!.text.toString())
        // The test ad's call to action reads "Details".
        assertEquals("Details", view.callToActionView!!.text.toString())
        TestHost.await { impressions.isNotEmpty() }
        // The impression listener receives exactly one info, and it is the bound ad's.
        assertEquals(listOf(ad.contentInfo), impressions)
        view.callToActionView!!.performClick()
        TestHost.await { clicked.isNotEmpty() }
        assertEquals(listOf(ad), clicked)
    }

    @Test
    fun templateLayoutFollowsTheSize() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = CASNativeView(activity)
        fun templateFor(size: AdSize): String {
            view.setAdTemplateSize(size)
            // Each setAdTemplateSize replaces the layout, so the root is looked up again on every
            // call.
            val root = view.findViewById<LinearLayout>(R.id.cas_bg_card_liner_layout)
            // A dark gray background marks the two full-screen layouts.
            val dark = (view.background as ColorDrawable).color == Color.rgb(50, 50, 50)
            val vertical = root.orientation == LinearLayout.VERTICAL
            return when {
                // Only the small layout has the body divider, so it is checked before the others.
                view.findViewById<View>(R.id.cas_native_body_divider) != null -> "small"
                dark && vertical -> "fullscreen_portrait"
                dark -> "fullscreen_landscape"
                vertical -> "mrec"
                // The banner and leaderboard layouts differ only in headline size, and a 20sp
                // headline counts as large text.
                view.headlineView!!.textSize == TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 20f, activity.resources.displayMetrics) -> "banner, large text"
                else -> "banner"
            }
        }
        // An inline height of 49 picks the small layout, while BANNER picks the banner one.
        assertEquals("small", templateFor(AdSize.getInlineBanner(320, 49)))
        assertEquals("mrec", templateFor(AdSize.MEDIUM_RECTANGLE))
        assertEquals("banner", templateFor(AdSize.BANNER))
        assertEquals("banner, large text", templateFor(AdSize.LEADERBOARD))
        assertEquals("fullscreen_portrait", templateFor(AdSize.getInlineBanner(360, 640)))
        assertEquals("fullscreen_landscape", templateFor(AdSize.getInlineBanner(640, 360)))
        // At 349 x 640 the size is tall but gets the mrec layout, not the full-screen one.
        assertEquals("mrec", templateFor(AdSize.getInlineBanner(349, 640)))
    }

    /**
     * Native graphics mode measures text with real font metrics, so the fit checks below have
     * meaning.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eachTemplateShowsHeadlineBodyAndCallToActionInsideItsSize() {
        val ad = loadAds("native-template", 1).single()
        val sizes = listOf(AdSize.getInlineBanner(320, 49), AdSize.BANNER, AdSize.MEDIUM_RECTANGLE,
            AdSize.getInlineBanner(360, 640), AdSize.getInlineBanner(640, 360))
        for (size in sizes) {
            val view = CASNativeView(activity)
            view.setNativeAdTemplate(ad, size)
            // The template has to fit the size converted to pixels for this activity.
            val bounds = Rect(0, 0, size.widthPixels(activity), size.heightPixels(activity))
            view.measure(exactly(bounds.width()), exactly(bounds.height()))
            view.layout(0, 0, bounds.width(), bounds.height())
            for (asset in listOf(view.headlineView!!, view.bodyView!!, view.callToActionView!!)) {
                val box = Rect(0, 0, asset.width, asset.height)
                view.offsetDescendantRectToMyCoords(asset, box)
                // The height left for text inside the view's padding; a text layout taller than
                // this would be cut off.
                val textHeight = asset.height - asset.totalPaddingTop - asset.totalPaddingBottom
                // Checks that the asset is visible, that its box lies inside bounds in the native
                // view's coordinates, and that its text fits.
                assertTrue("$size: ${asset.text} at $box", asset.visibility == View.VISIBLE
                        && bounds.contains(box) && asset.layout.height <= textHeight)
            }
        }
    }

    /**
     * An EXACTLY spec forces the measured size to the given pixels.
     */
    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    @Test
    fun destroyedAdIsFilledInButNeitherTrackedNorClickable() {
        val ad = loadAds("native-destroy", 1).single()
        val view = CASNativeView(activity)
        activity.setContentView(view)
        view.setNativeAdTemplate(ad, AdSize.MEDIUM_RECTANGLE)
        assertEquals(ad.headline, view.headlineView!!.text.toString())
        // After destroy the ad counts as expired, and binding still fills the views but nothing is
        // tracked.
        ad.destroy()
        assertTrue(ad.isExpired())
        view.bindAdContent(ad)
        view.callToActionView!!.performClick()
        // Runs the main looper one second ahead, so any delayed click, impression or show failure
        // would already have arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Details", view.callToActionView!!.text.toString())
        assertTrue(clicked.isEmpty())
        assertTrue(failedToShow.isEmpty())
        assertTrue(impressions.isEmpty())
    }

    @Test
    fun loadOfSeveralAdsDeliversEachOnce() {
        val ads = loadAds("native-queue", 2)
        assertEquals(2, ads.size)
        // An identity check: the two deliveries are different objects, not one ad delivered twice.
        assertTrue(ads[0] !== ads[1])
    }

    @Test
    fun emptyIdFailsTheWholeRequestOnce() {
        start("native-empty")
        val loader = CASNativeLoader(activity, "", callback)
        // A request for three ads with an empty ID.
        loader.load(3)
        TestHost.await { failed.isNotEmpty() }
        // Runs one second more, so a late second failure would show up in the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A single error with code 10, not one per requested ad.
        assertEquals(listOf(10), failed.map { it.code })
        assertFalse(loader.isLoading)
        assertTrue(loaded.isEmpty())
    }

    @Test
    fun mediaViewStaysWithinMaxSizeAndKeepsItsRatio() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Caps the media view at 100 x 50 pixels.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.maxWidth, "100px")
            .addAttribute(R.attr.maxHeight, "50px")
            .build()
        val media = CASMediaView(activity, attrs)
        media.addView(View(activity))
        // AT_MOST 1000 leaves room beyond both caps, so the caps decide the size.
        val atMost = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST)
        media.measure(atMost, atMost)
        // 16:9 within 100 x 50: the height is capped and the width follows it.
        assertEquals(50, media.measuredHeight)
        // 50 * 16 / 9 = 88.9, which is cut to 88.
        assertEquals(88, media.measuredWidth)
    }
}
