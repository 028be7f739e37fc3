/*
 * Builds a diagnostic page that reports how the ad SDK is set up in the host app. The fragment
 * must sit inside IntegrationPageActivity, which supplies the report, an optional test ad, view
 * ids and click handling. onViewCreated appends card sections made by createSection, and each row
 * is an InfoRowView bound to an AppAdsResult that carries a numeric status. Two rows start with a
 * placeholder and post a checker to CASHandler's IO handler when IntegrationViews has no cached
 * value. When the activity allows going back, a timed chain of animations plays, and the last
 * fade-in reports to CloseButtonAnimatorListener.
 */
package com.velvovik.internal.integration

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velvovik.internal.consent.ConsentData
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.services.AppServices
import com.velvovik.internal.services.FirebaseEventLogger
import com.velvovik.internal.services.TenjinService
import com.velvovik.internal.ManifestReader
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import java.util.Properties

class IntegrationPageFragment : Fragment() {

    /**
     * Default text for the animated banner. It is replaced at the ad branch below when the
     * activity holds an ad, and it is only shown when the back-enabled animation block runs.
     */
    var displayMessage = "You`re displaying integration page."

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.cas_ip_fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe cast yields null for any other host activity. Together with a missing report,
        // that finishes the host and returns before any row is built.
        val activity = activity as? IntegrationPageActivity
        val report = activity?.report
        if (activity == null || report == null) {
            // Uses this.activity because the local activity is the null-typed cast result, and the
            // host has to be finished even when it is not an IntegrationPageActivity.
            this.activity?.finish()
            return
        }

        view.findViewById<View>(R.id.cas_ip_bg_card_layout).background =
            IntegrationViews.createRoundedBackground(view.context)

        // The title view belongs to the activity's layout, not to this fragment's inflated view.
        activity.findViewById<TextView>(R.id.cas_ip_main_title).text = "CAS.AI"

        val container = view.findViewById<LinearLayout>(R.id.cas_ip_content)

        container.addView(
            IntegrationViews.createContainerLayout(
                container.context,
                IntegrationViews.createGradientBackground(container.context)
            ).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                // Summary row at the top of the content. It is built from report.summary and
                // carries no section header.
                addView(InfoRowView(view.context).apply { bind(report.summary) })
                addIconView(R.drawable.cas_ip_ic_arrow_right)
                // The id lets the activity's single click handler tell this row apart from the
                // reward toggle row, since the activity is the listener for both.
                id = activity.infoButtonId
                setOnClickListener(activity)
            })

        // Ad rows appear only when the activity holds a test ad, and the ad object itself handles
        // the simulated click.
        activity.ad?.let { ad ->
            displayMessage = "You`re displaying test ${ad.format.label} ad."

            container.addView(
                IntegrationViews.createContainerLayout(
                    container.context,
                    IntegrationViews.createGradientBackground(container.context)
                ).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    addLabelView("Simulate an ad click", null)
                    addIconView(R.drawable.cas_ip_ic_click)
                    setOnClickListener(ad)
                })

            if (ad.format == AdFormat.REWARDED) {
                // setRewarded is called on the activity before the toggle row that it handles
                // through iconToggleId is added.
                activity.setRewarded()
                container.addView(
                    IntegrationViews.createContainerLayout(
                        container.context,
                        IntegrationViews.createGradientBackground(container.context)
                    ).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                        addLabelView("Simulate earning rewards", null)
                        addIconView(
                            R.drawable.cas_ip_ic_circle_green_check
                        )
                        id = activity.iconToggleId
                        setOnClickListener(activity)
                    })
            }
        }

        // SDK Integration section
        createSection(container, "Integration").apply {
            val deviceInfo = AppServices.deviceInfo
            addView(
                InfoRowView(context).apply {
                    // Shows the package name as the title and falls back to the label "App" when
                    // the device info has no app name.
                    bind(AppAdsResult(context.packageName, label = deviceInfo.appName ?: "App"))
                })

            addView(
                InfoRowView(context).apply {
                    bind(
                        when {
                            // The when branches are tested in order, so a "demo" id is flagged
                            // even when a config exists. For example, casId "demo" binds status 7
                            // with the demo warning.
                            report.casId == "demo" -> AppAdsResult(
                                subtitle = report.casId,
                                status = 7,
                                label = "You are using a DEMO CAS Id. Make sure you replace it to live CAS Id."
                            )

                            // With a loaded config, or with debugFlags not enabled, the row is
                            // bound at status 1 without looking up an adapter at all.
                            report.config != null ||
                                    !AppServices.debugFlags.isEnabled ->
                                AppAdsResult(subtitle = report.casId, status = 1, label = "CAS ID")

                            else ->
                                AdapterRegistry.findAdapter(report.casId)?.let {
                                    // lastError is matched by exact string. For example, casId "x"
                                    // with no config, debug flags enabled and lastError "Not
                                    // registered ID" yields status 8, and any other non-null error
                                    // falls to the generic server message.
                                    when (it.lastError) {
                                        null -> {
                                            // A null lastError still counts as pending until the
                                            // adapter reports that it is initialized.
                                            if (it.isInitialized())
                                                AppAdsResult(
                                                    subtitle = report.casId,
                                                    status = 1,
                                                    label = "CAS ID"
                                                )
                                            else AppAdsResult(
                                                subtitle = report.casId,
                                                status = 7,
                                                label = "The SDK initialization has not yet been completed."
                                            )
                                        }
                                        "Not registered ID" -> AppAdsResult(
                                            subtitle = report.casId,
                                            status = 8,
                                            label = "You are using an unregistered CAS Id. In most cases, the Id is same as app bundle Id."
                                        )
                                        "Verification failed" -> AppAdsResult(
                                            subtitle = report.casId,
                                            status = 7,
                                            label = "The SDK version is no longer compatible with the CAS server."
                                        )
                                        else -> AppAdsResult(
                                            subtitle = report.casId,
                                            status = 7,
                                            label = "Failed to connect to the CAS server."
                                        )
                                    }
                                } ?: AppAdsResult(subtitle = report.casId, status = 1, label = "CAS ID")
                        }
                    )
                })

            addView(
                InfoRowView(context).apply {
                    var result = AppAdsResult()
                    // Tests the bit with value 8 in AppServices.flags. For example, flags = 12
                    // gives 12 and 8 = 8, so the Test Device row is bound, while flags = 4 gives 0
                    // and the row gets an empty AppAdsResult().
                    val testMode = (AppServices.flags and 8) == 8
                    if (testMode) {
                        result = AppAdsResult(
                            subtitle = "You are seeing this page because your device ID has been added to the list of test devices",
                            status = 7,
                            label = "Test Device"
                        )
                    }
                    bind(result)
                })

            addView(
                InfoRowView(context).apply {
                    var result = AppAdsResult()
                    // The no-connection message is bound whenever debugFlags.isEnabled is false;
                    // otherwise the row receives an argument-free AppAdsResult.
                    if (!AppServices.debugFlags.isEnabled) {
                        result = AppAdsResult(
                            subtitle = "The Internet connection is required for ads monetization",
                            status = 7,
                            label = "No internet connection"
                        )
                    }
                    bind(result)
                })

            addView(
                InfoRowView(context).apply {
                    titleView.text = "CAS Version"
                    val versionInfo = IntegrationViews.versionStatus
                    if (versionInfo != null) {
                        bind(versionInfo)
                    } else {
                        // A placeholder with status 2 is shown while CasVersionLoader fetches on
                        // the IO handler; later rows reuse the cached
                        // IntegrationViews.versionStatus.
                        bind(AppAdsResult(title = CAS.getSDKVersion(), status = 2))
                        // The row itself is handed to LatestVersionChecker so the background task
                        // has a target for its result.
                        CASHandler.postIO(LatestVersionChecker(this))
                    }
                })

            addView(
                InfoRowView(context).apply {
                    // The minimum API check is computed by the report, and this row only displays
                    // it.
                    bind(report.getMinApiStatus())
                })

            addView(InfoRowView(context).apply {
                bind(
                    AppAdsResult(
                        title = AppServices.appFramework ?: "None",
                        status = 1,
                        label = "App framework"
                    )
                )
            })

            addView(
                InfoRowView(context).apply {
                    titleView.text = "Authorized Sellers"
                    val sellersInfo = IntegrationViews.configStatus
                    if (sellersInfo != null) {
                        bind(sellersInfo)
                    } else {
                        // Same pattern as the version row: a status 2 placeholder is bound now,
                        // and AppAdsChecker receives this row and runs on the IO handler only when
                        // IntegrationViews.configStatus is not yet cached.
                        bind(AppAdsResult(status = 2))
                        CASHandler.postIO(AppAdsChecker(this))
                    }
                })
        }

        // Privacy regulations section
        createSection(container, "Privacy regulations").apply {
            val privacySettings = AppServices.privacySettings

            // Audience
            addView(
                InfoRowView(context).apply {
                    // Only coppaStatus values 1 and 2 are recognised, and every other value falls
                    // to "Undefined" at status 7.
                    val result = when (privacySettings.coppaStatus) {
                        1 -> AppAdsResult(title = "Children", status = 1)
                        2 -> AppAdsResult(title = "Not Children", status = 1)
                        else -> AppAdsResult(title = "Undefined", status = 7)
                    }
                    titleView.text = "Audience"
                    bind(result)
                })

            // CMP status
            addView(InfoRowView(context).apply {
                val result = let {
                    val cmpId = AppServices.consentData.cmpSdkId
                    // A positive cmpId from the consent info takes precedence; only without it are
                    // the consent controller's platform and status inspected.
                    if (cmpId > 0) AppAdsResult(
                        title = ConsentData.describe(cmpId),
                        status = 1
                    ) else {
                        val controller = AppServices.consentController

                        // Platform 0 sets no status argument, so it keeps AppAdsResult's default.
                        // Platform 1 and every other value set status 7.
                        val result = when (controller.consentPlatform) {
                            0 ->
                                AppAdsResult(
                                    title = "Disabled",
                                    subtitle = "Contact support to activate."
                                )
                            1 ->
                                AppAdsResult(
                                    title = "CAS Flow",
                                    subtitle = "Please migrate to some Google-certified Consent Management Platform or contact support.",
                                    status = 7
                                )
                            else ->
                                AppAdsResult(
                                    title = ConsentData.describe(300),
                                    subtitle = "The user has not yet interacted with the CMP.",
                                    status = 7
                                )
                        }

                        val errorCode = controller.status
                        // A controller status of 10 or more overwrites the status and subtitle
                        // chosen above, whatever the platform. For example, status 11 gives status
                        // 7 and a subtitle ending "due to Internet connection error.", and 13
                        // falls to the internal-error text.
                        if (errorCode >= 10) {
                            result.status = 7
                            val reason = when (errorCode) {
                                11 -> "Internet connection error."
                                12 -> "UI context is passed in error."
                                else -> "internal error, please check the device logs for details."
                            }
                            result.subtitle =
                                "The user has not yet interacted with the CPM due to $reason"
                        }
                        result
                    }
                }
                titleView.text = "Active CMP"
                bind(result)
            })

            addView(InfoRowView(context).apply {
                titleView.text = "GDPR Applies"
                // Both answers use status 1, so this row only reports the flag and never marks it
                // with another status.
                val appliesGDPR = privacySettings.isAppliesGDPR()
                bind(
                    AppAdsResult(
                        title = if (appliesGDPR) "Yes" else "Not",
                        status = 1
                    )
                )
            })

            addView(InfoRowView(context).apply {
                titleView.text = "GDPR Consent"
                val hasGDPRConsent = privacySettings.hasConsent(33)
                // hasConsent returns a nullable Boolean, and the else branch covers null, which is
                // shown as "Undefined" at status 7.
                val result = when (hasGDPRConsent) {
                    true ->
                        AppAdsResult(title = "Accepted", status = 1)
                    false ->
                        AppAdsResult(title = "Denied", status = 1)
                    else ->
                        AppAdsResult(title = "Undefined", status = 7)
                }
                bind(result)
            })

            addView(InfoRowView(context).apply {
                titleView.text = "CCPA Consent"
                val hasCCPA = privacySettings.isOptOutSaleUS()
                // Same tri-state handling as the GDPR consent row: true, false and null map to
                // three distinct results.
                val result = when (hasCCPA) {
                    true ->
                        AppAdsResult(title = "Opt Out Sale", status = 1)
                    false ->
                        AppAdsResult(title = "Opt In Sale", status = 1)
                    else ->
                        AppAdsResult(title = "Undefined", status = 7)
                }
                bind(result)
            })
        }

        // Optional services section
        createSection(container, "Services").apply {
            // Tenjin
            addView(
                InfoRowView(context).apply {
                    val service = AppServices.tenjin
                    // The SDK version is read only when a Tenjin service object exists. The key
                    // comes from the service and otherwise from the string resource named
                    // "tenjin_key".
                    val version = service?.let { TenjinService.getSdkVersion() }
                    val apiKey = service?.let { it.apiKey ?: AppServices.getStringResource("tenjin_key") }
                    // optInt gives 0 when the key is absent, and a null config also gives 0, so no
                    // collect flag is set. For example, collectAnalytics = 4096 has the 0x1000 bit
                    // set.
                    val isCollect =
                        ((report.config?.json?.optInt("collectAnalytics") ?: 0) and 0x1000) != 0
                    var result: AppAdsResult
                    // The four outcomes are: version found and collecting gives 1, found and not
                    // collecting gives 3, not found and collecting gives 8, and not found and not
                    // collecting gives 7.
                    if (version != null) {
                        result = AppAdsResult(
                            title = version,
                            subtitle = apiKey ?: "",
                            status = if (isCollect) 1 else 3
                        )
                    } else {
                        result = AppAdsResult(
                            title = "Not found",
                            subtitle = apiKey ?: "",
                            status = if (isCollect) 8 else 7
                        )
                    }
                    titleView.text = "Tenjin"
                    bind(result)
                })

            // Firebase
            addView(InfoRowView(context).apply {
                val logger = AppServices.firebaseLogger
                // readFirebaseVersion returns null without touching resources when no Firebase
                // logger is registered.
                val version = readFirebaseVersion(logger)
                val projectId = logger?.getProjectId(context)
                val isCollect =
                    ((report.config?.json?.optInt("collectAnalytics") ?: 0) and 0x5c0) != 0
                var result: AppAdsResult
                // "Not found" needs both values missing. A project id without a version file still
                // shows "Included" with the id as the subtitle.
                if (version == null && projectId == null) {
                    result = AppAdsResult(
                        title = "Not found",
                        status = if (isCollect) 8 else 7
                    )
                } else {
                    result = AppAdsResult(
                        title = version ?: "Included",
                        subtitle = projectId ?: "",
                        status = if (isCollect) 1 else 3
                    )
                }
                titleView.text = "Firebase"
                bind(result)
            })

            // Google Play services
            addView(
                InfoRowView(context).apply {
                    val manifest = ManifestReader.load(report.context)
                    // Presence is judged only by this meta-data key in the app manifest that
                    // ManifestReader loads from the report's context.
                    val hasGoogle = manifest.metaData.containsKey("com.google.android.gms.version")
                    var result = if (hasGoogle) {
                        AppAdsResult(
                            title = "Included",
                            status = 1
                        )
                    } else {
                        AppAdsResult(
                            title = "Not found",
                            status = 7
                        )
                    }
                    // The label is assigned after construction instead of in the constructor,
                    // relying on label being mutable.
                    result.label = "Google Play Services"
                    bind(result)
                })
        }

        // Optional Permissions
        createSection(container, "Optional Permissions").apply {
            // checkPermission builds and returns the row view itself, so it is added directly
            // without an InfoRowView wrapper. The boolean argument differs between the two
            // permissions.
            addView(
                report.checkPermission(
                    "com.google.android.gms.permission.AD_ID",
                    false,
                    "The permission allows to use the Advertiser ID in ad requests"
                ))

            addView(
                report.checkPermission(
                    "android.permission.ACCESS_COARSE_LOCATION",
                    true,
                    "This is not mandatory permission, but including it will enable better ad targeting."
                ))
        }

        // Device info
        createSection(container, "Device").apply {
            addView(
                InfoRowView(context).apply {
                    // Formatted as manufacturer, then brand in parentheses, then model, taken from
                    // android.os.Build.
                    val deviceModel = "${Build.MANUFACTURER}(${Build.BRAND}) ${Build.MODEL}"
                    bind(
                        AppAdsResult(
                            title = deviceModel,
                            status = 1,
                            label = "Name"
                        )
                    )
                })

            addView(
                InfoRowView(context).apply {
                    bind(report.countryInfo)
                })

            addView(
                InfoRowView(context).apply {
                    bind(
                        when {
                            // Releases below API 21 are bound at status 8 with the not-supported
                            // subtitle, and all others at status 1.
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ->
                                AppAdsResult(
                                    title = Build.VERSION.RELEASE,
                                    subtitle = "The Android version is not supported",
                                    status = 8,
                                    label = "Android"
                                )
                            else ->
                                AppAdsResult(
                                    title = Build.VERSION.RELEASE,
                                    status = 1,
                                    label = "Android"
                                )
                        }
                    )
                })

            addView(
                InfoRowView(context).apply {
                    // Values 3 and 6 both map to TV, and any unlisted value, including unknown
                    // ones, shows as Phone.
                    val type = when (AppServices.deviceInfo.deviceType) {
                        2 -> "PC"
                        3, 6 -> "TV"
                        5 -> "Tablet"
                        else -> "Phone"
                    }
                    bind(
                        AppAdsResult(
                            title = type,
                            status = 1,
                            label = "Type"
                        )
                    )
                })
        }

        // Without back navigation none of the start values below are set, so the views simply
        // appear in their final state.
        if (activity.isBackEnabled) {
            // Only the final content fade-in receives this listener, and every other animation
            // passes null.
            val callback = CloseButtonAnimatorListener(this@IntegrationPageFragment)

            // Animate Logo
            view.findViewById<View>(R.id.cas_ip_logo).apply {
                scaleX = 1.5f
                scaleY = 1.5f
                // Converts dp to pixels with rounding. For example, density 2.0 gives 150 × 2 +
                // 0.5 = 300.5, which truncates to 300, so the logo starts 300 px to the left.
                translationX =
                    -(150 * context.resources.displayMetrics.density + 0.5f).toInt().toFloat()
                translationY =
                    (50 * context.resources.displayMetrics.density + 0.5f).toInt().toFloat()
                rotationY = 180f
                // Runs from the start with an overshoot over 1500 ms, so the logo springs slightly
                // past its resting scale and position.
                animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setInterpolator(OvershootInterpolator())
                    .translationX(0f)
                    .translationY(0f)
                    .rotationY(0f)
                    .setStartDelay(0)
                    .setDuration(1500L)
                    .start()
            }

            // Animate the displaying test ad message
            view.findViewById<TextView>(R.id.cas_ip_displaying_test_ad).apply {
                text = displayMessage
                scaleX = 2f
                scaleY = 2f
                alpha = 0f
                // ViewPropertyAnimator starts on its own without start(). setListener(null) clears
                // any listener left on this view's shared animator.
                animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setStartDelay(500)
                    .setDuration(1000L)
                    .setListener(null)
            }

            // Animate "Nice job!"
            view.findViewById<View>(R.id.cas_ip_nice_job).apply {
                scaleX = 1.5f
                scaleY = 1.5f
                // The parent's height animation is posted so it runs after layout, and it shares
                // the 3000 ms delay and 1000 ms duration with the scale below.
                parent?.let {
                    expandAfterLayout(it as View)
                }
                animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(3000L)
                    .setDuration(1000L)
                    .setListener(null)
            }

            // Animate Check button
            fadeInView(R.id.cas_ip_check_integrated, 3000L, null)

            // Animate Integration Checks header
            fadeInView(R.id.cas_ip_container_header, 3500L, null)

            // Animate Integration Checks
            fadeInView(R.id.cas_ip_content, 3500L, callback)
        }
    }

    companion object {
        @JvmStatic
        fun expandAfterLayout(view: View) {
            // Posting defers the measurement read until the queued layout has run, so expandHeight
            // sees a real measured height rather than zero.
            view.post {
                expandHeight(view, 1000L, 3000L)
            }
        }

        // Collapses the view to 300dp and animates it back to its measured height
        @JvmStatic
        fun expandHeight(view: View, duration: Long, startDelay: Long) {
            // The 300 dp height is applied immediately, not after startDelay, so the view stays
            // clipped for the whole delay before growing. For example, density 3.0 gives 900 px.
            val cutHeight = (300 * view.context.resources.displayMetrics.density + 0.5f).toInt()
            // Read before layoutParams change, so it holds the height from the last full layout
            // and serves as the animation target.
            val expandedHeight = view.measuredHeight

            val params = view.layoutParams
            params.height = cutHeight
            view.layoutParams = params

            ValueAnimator.ofInt(cutHeight, expandedHeight).apply {
                this.duration = duration
                this.startDelay = startDelay
                addUpdateListener { anim ->
                    applyAnimatedHeight(view, expandedHeight, anim)
                }
                start()
            }
        }

        @JvmStatic
        fun applyAnimatedHeight(
            view: View,
            expandedHeight: Int,
            anim: ValueAnimator
        ) {
            // On the final frame, value equals expandedHeight and the height returns to
            // WRAP_CONTENT, so the view is not left pinned at a fixed pixel size. For example,
            // with a cut of 600 and a target of 1200, the frames step from 600 up to 1200 and then
            // switch to wrap.
            val value = anim.animatedValue as Int
            val params = view.layoutParams
            params.height =
                if (value == expandedHeight) ViewGroup.LayoutParams.WRAP_CONTENT else value
            // Reassigning layoutParams is what triggers a new layout; changing the height field
            // alone does not.
            view.layoutParams = params
        }
    }

    // Adds a card section with a bold centered header to the parent and returns it
    private fun createSection(parent: LinearLayout, header: String): LinearLayout {
        val context = parent.context
        val section = IntegrationViews.createContainerLayout(
            context,
            IntegrationViews.createRoundedBackground(context)
        )
        section.orientation = LinearLayout.VERTICAL
        // addLabelView returns the created TextView, which is then centred and made bold while
        // keeping its current typeface family.
        val headerView = section.addLabelView(header, null)
        headerView.gravity = Gravity.CENTER
        headerView.setTypeface(headerView.typeface, Typeface.BOLD)
        parent.addView(section)
        return section
    }

    fun fadeInView(id: Int, delay: Long, callback: CloseButtonAnimatorListener?) {
        // Does nothing once the fragment has no view or the id is absent. Otherwise it hides the
        // view first so the 500 ms fade starts from transparent.
        view?.findViewById<View>(id)?.apply {
            alpha = 0f
            animate()
                .alpha(1f)
                .setStartDelay(delay)
                .setDuration(500L)
                .setListener(callback)
        }
    }

    private fun readFirebaseVersion(logger: FirebaseEventLogger?): String? {
        logger ?: return null
        try {
            // Looks up the properties file through the class loader that loaded
            // FirebaseEventLogger, and returns null when that loader or the resource is missing.
            val stream = FirebaseEventLogger::class.java.classLoader
                ?.getResourceAsStream("firebase-analytics.properties")
                ?: return null
            // use closes the stream even when load throws. The result is the trimmed "version"
            // property, or null when the key is absent.
            return stream.use {
                val props = Properties()
                props.load(it)
                props.getProperty("version")?.trim()
            }
        } catch (e: AssertionError) {
            // Assertion failures are not swallowed
            throw e
        } catch (t: Throwable) {
            // Any other failure is logged at ERROR level with its stack trace, and the method
            // falls through to return null.
            logger.debug("Find Firebase version ${Log.getStackTraceString(t)}", Log.ERROR)
        }
        return null
    }
}
