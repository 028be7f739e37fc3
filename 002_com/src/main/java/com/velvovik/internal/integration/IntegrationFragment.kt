/*
 * Builds the integration report screen shown inside IntegrationPageActivity. Once the view exists,
 * it reads the activity's session and SdkService state and fills the cas_ip_content layout with
 * clickable action rows and boxed report sections; each row is an IntegrationStepView bound to an
 * IntegrationStep. Rows are added in code order, so the screen order follows the source order. The
 * CAS version and authorized sellers rows reuse a cached result when one exists; otherwise they
 * show a placeholder and post a checker through CASHandler.postIO. On the first page only, a timed
 * chain of animations plays, ending in a content fade that carries a CloseButtonAnimationListener.
 */
package com.velvovik.internal.integration

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velvovik.internal.PackageActivityResolver
import com.velvovik.internal.consent.ConsentPreferencesListener
import com.velvovik.internal.main.MainRegistry
import com.velvovik.internal.services.PrivacyStore
import com.velvovik.internal.services.SdkService
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS

/**
 * Fragment with no state of its own beyond the chosen ad format. Everything it shows is rebuilt
 * from the host activity's session each time the view is created.
 */
internal class IntegrationFragment : Fragment() {

    /**
     * Starts as interstitial and is replaced in onViewCreated from session.platform. It is read
     * only when the intro label text is composed.
     */
    private var adFormat = AdFormat.INTERSTITIAL

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.cas_ip_fragment_main, container, false)
    }

    /**
     * Builds the sections in this order: info row, simulated click row, optional reward row, then
     * the Integration, Privacy regulations, Services, Optional Permissions and Device boxes. The
     * animations run last, and only on the first page.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        // Safe cast, so a host of any other activity type yields null instead of throwing.
        val activity = activity as? IntegrationPageActivity
        val session = activity?.getSession()
        // Without a typed host or a session there is nothing to report, so the host is finished
        // and no rows are built. this.activity is used here because the local value is null when
        // the cast failed.
        if (activity == null || session == null) {
            this.activity?.finish()
            return
        }

        // Background
        view.findViewById<View>(R.id.cas_ip_bg_card_layout).background =
            createRoundedBackground(context)

        // Title
        activity.findViewById<TextView>(R.id.cas_ip_main_title).text = "CAS.AI"

        // The returned object is passed to setOnClickListener below, so it serves as the click
        // handler for the simulated click row.
        val adViewer = activity.getAd()
        val content = view.findViewById<LinearLayout>(R.id.cas_ip_content)

        // Each run block keeps its row's locals scoped, so names like reportLayout can be reused
        // by later sections.
        run {
            // Report guide info
            val infoLayout =
                createContainerLayout(context, createButtonBackground(context))
            infoLayout.orientation = LinearLayout.HORIZONTAL
            infoLayout.gravity = Gravity.CENTER
            // The first row is the session summary step, followed by a right arrow icon.
            infoLayout.addView(IntegrationStepView(context).bindStep(session.summary))
            addIconView(infoLayout, R.drawable.cas_ip_ic_arrow_right)
            // The activity is the click listener for both this row and the reward row. It hands
            // out their ids, so one handler can tell the two apart.
            infoLayout.id = activity.getInfoButtonId()
            infoLayout.setOnClickListener(activity)
            content.addView(infoLayout)
        }

        run {
            // Simulate an ad click
            val clickLayout =
                createContainerLayout(context, createButtonBackground(context))
            clickLayout.orientation = LinearLayout.HORIZONTAL
            clickLayout.gravity = Gravity.CENTER
            createLabelView(clickLayout, "Simulate an ad click", null)
            addIconView(clickLayout, R.drawable.cas_ip_ic_click)
            clickLayout.setOnClickListener(adViewer)
            content.addView(clickLayout)
        }
        // Set ad format
        adFormat = when (session.platform) {
            2 -> AdFormat.REWARDED
            3 -> AdFormat.APP_OPEN
            else -> AdFormat.INTERSTITIAL
        }
        // Only the rewarded platform calls activity.setChecked and gets the extra reward toggle
        // row. The other formats show just the info and click rows.
        if (session.platform == 2) {
            activity.setChecked()

            val rewardLayout =
                createContainerLayout(context, createButtonBackground(context))
            rewardLayout.orientation = LinearLayout.HORIZONTAL
            rewardLayout.gravity = Gravity.CENTER
            createLabelView(rewardLayout, "Simulate earning rewards", null)
            addIconView(rewardLayout, R.drawable.cas_ip_ic_circle_green_check)
            rewardLayout.id = activity.getToggleButtonId()
            rewardLayout.setOnClickListener(activity)
            content.addView(rewardLayout)
        }

        // Integration report
        run {
            val reportLayout = createContainerLayout(
                context, createRoundedBackground(context)
            )
            reportLayout.orientation = LinearLayout.VERTICAL

            val header = createLabelView(reportLayout, "Integration", null)
            header.gravity = Gravity.CENTER
            header.setTypeface(header.typeface, Typeface.BOLD)
            content.addView(reportLayout)

            // The app row shows the app version as state and falls back to the title "App" when
            // the device info has no app name.
            val deviceInfo = SdkService.deviceInfo
            reportLayout.addView(
                IntegrationStepView(context).bindStep(
                    IntegrationStep(
                        state = deviceInfo.appVersion,
                        mark = 1,
                        title = deviceInfo.appName ?: "App"
                    )
                )
            )

            // Chooses the CAS ID row. The literal id "demo" is flagged first, regardless of
            // network state. The server status is examined only when the session has no config and
            // the network is connected. In every other case a plain "CAS ID" row with mark 1 is
            // shown.
            var casIdStep: IntegrationStep
            if (session.casId == "demo") {
                casIdStep = IntegrationStep(
                    message = session.casId,
                    mark = 7,
                    title = "You are using a DEMO CAS Id. Make sure you replace it to live CAS Id."
                )
            } else if (session.config == null && SdkService.networkManager.isConnected()) {
                // A missing adapter for this id is not treated as an error; it produces the same
                // plain row as success.
                val mainManager = MainRegistry.getAdapter(session.casId)
                if (mainManager == null) {
                    casIdStep = IntegrationStep(
                        message = session.casId,
                        mark = 1,
                        title = "CAS ID"
                    )
                } else if (mainManager.lastError == null) {
                    // With no recorded error, the row still depends on whether initialization has
                    // finished. An unfinished SDK is reported with mark 7.
                    if (mainManager.isInitialized()) {
                        casIdStep = IntegrationStep(
                            message = session.casId,
                            mark = 1,
                            title = "CAS ID"
                        )
                    } else {
                        casIdStep = IntegrationStep(
                            message = session.casId,
                            mark = 7,
                            title = "The SDK initialization has not yet been completed."
                        )
                    }
                } else {
                    val error = mainManager.lastError
                    // lastError is matched by exact string. "Not registered ID" gives mark 8,
                    // "Verification failed" gives a compatibility message, and any other text is
                    // reported as a connection failure.
                    casIdStep = if (error == "Not registered ID") {
                        IntegrationStep(
                            message = session.casId,
                            mark = 8,
                            title = "You are using an unregistered CAS Id. In most cases, the Id is same as app bundle Id."
                        )
                    } else if (error == "Verification failed") {
                        IntegrationStep(
                            message = session.casId,
                            mark = 7,
                            title = "The SDK version is no longer compatible with the CAS server."
                        )
                    } else {
                        IntegrationStep(
                            message = session.casId,
                            mark = 7,
                            title = "Failed to connect to the CAS server."
                        )
                    }
                }
            } else {
                casIdStep = IntegrationStep(
                    message = session.casId,
                    mark = 1,
                    title = "CAS ID"
                )
            }

            val casIdStepView =
                IntegrationStepView(context)
            // bindStep returns the view itself, which is why its result can be passed straight to
            // addView.
            reportLayout.addView(casIdStepView.bindStep(casIdStep))

            // Test Device report, flag 8 marks a test device
            var testDeviceReport: IntegrationStep
            testDeviceReport = if ((SdkService.debugFlags and 8) == 8) {
                IntegrationStep(
                    message = "You are seeing this page because your device ID has been added to the list of test devices",
                    mark = 7,
                    title = "Test Device"
                )
            } else {
                // A default-constructed step is bound when the flag is absent, so a row view is
                // added either way.
                IntegrationStep()
            }
            reportLayout.addView(
                IntegrationStepView(context).bindStep(testDeviceReport)
            )

            // Internet report
            testDeviceReport = if (!SdkService.networkManager.isConnected()) {
                IntegrationStep(
                    message = "The Internet connection is required for ads monetization",
                    mark = 7,
                    title = "No internet connection"
                )
            } else {
                IntegrationStep()
            }
            reportLayout.addView(
                IntegrationStepView(context).bindStep(testDeviceReport)
            )

            // CAS Version
            val versionStepView = IntegrationStepView(context)
            versionStepView.titleView.setText("CAS Version")
            // When versionStatus already holds a result, it is bound directly and no new check is
            // posted.
            val cachedVersionCheck = versionStatus
            if (cachedVersionCheck != null) {
                versionStepView.bindStep(cachedVersionCheck)
            } else {
                // The placeholder shows the SDK version reported by CAS.getSDKVersion with mark 2
                // until a result replaces it.
                testDeviceReport = IntegrationStep(
                    state = CAS.getSDKVersion(),
                    mark = 2
                )
                versionStepView.bindStep(testDeviceReport)
                // The checker runs on CASHandler's IO path and is given this exact view instance
                // rather than a step.
                CASHandler.postIO(LatestVersionChecker(versionStepView))
            }
            reportLayout.addView(versionStepView)

            reportLayout.addView(
                IntegrationStepView(context).bindStep(session.getMinApiStatus())
            )

            // A null user agent is shown as the text "None".
            val userAgent = SdkService.userAgent ?: "None"

            reportLayout.addView(
                IntegrationStepView(context).bindStep(
                    IntegrationStep(
                        state = userAgent,
                        mark = 1,
                        title = "App framework"
                    )
                )
            )

            val appAdsTxtStepView =
                IntegrationStepView(context)
            appAdsTxtStepView.titleView.setText("Authorized Sellers")
            // Same caching pattern as the version row: configStatus is reused when set. Otherwise
            // a mark-2 placeholder is bound and AppAdsTxtChecker is posted with the view.
            val cachedAppAdsCheck = configStatus
            if (cachedAppAdsCheck != null) {
                appAdsTxtStepView.bindStep(cachedAppAdsCheck)
            } else {
                appAdsTxtStepView.bindStep(IntegrationStep(mark = 2))
                CASHandler.postIO(AppAdsTxtChecker(appAdsTxtStepView))
            }
            reportLayout.addView(appAdsTxtStepView)
        }

        run {
            // Privacy regulations report
            val reportLayout = createContainerLayout(
                context, createRoundedBackground(context)
            )
            reportLayout.orientation = LinearLayout.VERTICAL

            val header = createLabelView(reportLayout, "Privacy regulations", null)
            header.gravity = Gravity.CENTER
            header.setTypeface(header.typeface, Typeface.BOLD)
            content.addView(reportLayout)

            val preferences: PrivacyStore = SdkService.privacyStore
            var tagStep: IntegrationStep
            // Audience 1 is shown as "Children" and 2 as "Not Children". Any other value,
            // including an unset one, is shown as "Undefined" with mark 7.
            if (preferences.audience == 1) {
                tagStep = IntegrationStep(
                    state = "Children",
                    mark = 1
                )
            } else if (preferences.audience == 2) {
                tagStep = IntegrationStep(
                    state = "Not Children",
                    mark = 1
                )
            } else {
                tagStep = IntegrationStep(
                    state = "Undefined",
                    mark = 7
                )
            }
            val audienceStepView =
                IntegrationStepView(context)
            audienceStepView.titleView.setText("Audience")
            reportLayout.addView(audienceStepView.bindStep(tagStep))


            // A positive CMP SDK id wins: the row shows the platform name
            // ConsentPreferencesListener returns for that id, and gdprState is not read at all.
            val cmpId = SdkService.consentPreferences.cmpSdkId
            if (cmpId > 0) {
                tagStep = IntegrationStep(
                    state = ConsentPreferencesListener.getPlatformName(cmpId),
                    mark = 1
                )
            } else {
                val info = SdkService.gdprState
                val platform = info.consentPlatform
                val status = info.status
                // Without a CMP id, the consent platform picks the row. Platform 1 is "CAS Flow"
                // with a migration note, 0 is "Disabled" with the default mark, and any other
                // value shows the name for id 300 with mark 7.
                tagStep = if (platform == 1) {
                    IntegrationStep(
                        state = "CAS Flow",
                        message = "Please migrate to some Google-certified Consent Management Platform or contact support.",
                        mark = 7
                    )
                } else if (platform == 0) {
                    IntegrationStep(
                        state = "Disabled",
                        message = "Contact support to activate."
                    )
                } else {
                    IntegrationStep(
                        state = ConsentPreferencesListener.getPlatformName(300),
                        message = "The user has not yet interacted with the CMP.",
                        mark = 7
                    )
                }
                // Any status of 10 or more overrides the mark and message chosen above. For
                // example, 11 appends the internet error text, 12 the UI context text, and 10 or
                // 13 and up the generic internal error text.
                if (status >= 10) {
                    tagStep.mark = 7
                    tagStep.message = "The user has not yet interacted with the CPM due to " +
                            when {
                                status == 11 ->
                                    "Internet connection error."
                                status == 12 ->
                                    "UI context is passed in error."
                                else ->
                                    "internal error, please check the device logs for details."
                            }
                }
            }
            val cmpStepView =
                IntegrationStepView(context)
            cmpStepView.titleView.setText("Active CMP")
            reportLayout.addView(cmpStepView.bindStep(tagStep))

            // The row shows only "Yes" or "Not"; isAppliesGDPR returns a boolean, so no undefined
            // state appears here.
            val appliesGDPR = if (preferences.isAppliesGDPR()) "Yes" else "Not"
            val appliesGDPRStepView =
                IntegrationStepView(context)
            appliesGDPRStepView.titleView.setText("GDPR Applies")
            reportLayout.addView(
                appliesGDPRStepView.bindStep(
                    IntegrationStep(
                        state = appliesGDPR,
                        mark = 1
                    )
                )
            )

            // GDPR consent 1 is "Accepted" and 2 is "Denied". Anything else is "Undefined" with
            // mark 7, using the same pattern as the audience row.
            if (preferences.gdprConsent == 1) {
                tagStep = IntegrationStep(
                    state = "Accepted",
                    mark = 1
                )
            } else if (preferences.gdprConsent == 2) {
                tagStep = IntegrationStep(
                    state = "Denied",
                    mark = 1
                )
            } else {
                tagStep = IntegrationStep(
                    state = "Undefined",
                    mark = 7
                )
            }
            val gdprStepView =
                IntegrationStepView(context)
            gdprStepView.titleView.setText("GDPR Consent")
            reportLayout.addView(gdprStepView.bindStep(tagStep))

            // CCPA value 1 is shown as "Opt Out Sale" and 2 as "Opt In Sale". Other values are
            // "Undefined" with mark 7.
            if (preferences.ccpaConsent == 1) {
                tagStep = IntegrationStep(
                    state = "Opt Out Sale",
                    mark = 1
                )
            } else if (preferences.ccpaConsent == 2) {
                tagStep = IntegrationStep(
                    state = "Opt In Sale",
                    mark = 1
                )
            } else {
                tagStep = IntegrationStep(
                    state = "Undefined",
                    mark = 7
                )
            }
            val ccpaStepView =
                IntegrationStepView(context)
            ccpaStepView.titleView.setText("CCPA Consent")
            reportLayout.addView(ccpaStepView.bindStep(tagStep))
        }

        run {
            // Services report
            val reportLayout = createContainerLayout(
                context, createRoundedBackground(context)
            )
            reportLayout.orientation = LinearLayout.VERTICAL

            val header = createLabelView(reportLayout, "Services", null)
            header.gravity = Gravity.CENTER
            header.setTypeface(header.typeface, Typeface.BOLD)
            content.addView(reportLayout)

            val registry = SdkService.appRegistry
            // The version is read by reflection only when an app registry exists. Any Throwable,
            // such as a missing class, a missing field or a failed cast, becomes null, which the
            // row shows as "Not found".
            val tenjinVersion: String? = if (registry != null) {
                try {
                    val tenjinClass: Class<*> =
                        Class.forName("com.tenjin.android.config.TenjinConsts")
                    tenjinClass.getField("sdkVersion")[null] as String
                } catch (e: Throwable) {
                    null
                }
            } else null

            val tenjinKey = if (registry != null) {
                // The key comes from the registry first and then from app metadata. With no
                // registry the key is null, and the row message becomes an empty string.
                registry.tenjinApiKey ?: SdkService.getMetadata("tenjin_key")
            } else null
            // A missing config or JSON, or a missing key, yields 0, so neither attach bit below is
            // set.
            val appAnalytics = session.config?.json?.optInt("collectAnalytics") ?: 0
            val needAttachTenjin = (appAnalytics and 0x1000) != 0

            // Four outcomes: found and required gives mark 1, found but not required gives 3,
            // missing but required gives 8, and missing and not required gives 7.
            val tenjinStep = if (tenjinVersion != null) {
                IntegrationStep(
                    state = tenjinVersion,
                    message = tenjinKey ?: "",
                    mark = if (needAttachTenjin) 1 else 3
                )
            } else {
                IntegrationStep(
                    state = "Not found",
                    message = tenjinKey ?: "",
                    mark = if (needAttachTenjin) 8 else 7
                )
            }

            val tenjinStepView =
                IntegrationStepView(context)
            tenjinStepView.titleView.setText("Tenjin")
            reportLayout.addView(tenjinStepView.bindStep(tenjinStep))

            val helper = SdkService.sdkHelper
            // The version comes from the package manager only when sdkHelper is set.
            // getPackageInfo throws for an absent package, and the catch turns that into null.
            val gmaVersion: String? = if (helper != null) {
                try {
                    context.packageManager.getPackageInfo("com.google.android.gms.measurement", 0)
                        .versionName
                } catch (ignored: Throwable) {
                    null
                }
            } else null
            // A different mask on the same collectAnalytics value decides whether the Firebase row
            // expects the measurement package.
            val needAttachFirebase = (appAnalytics and 0x5c0) != 0

            val firebaseStep = if (gmaVersion != null) {
                IntegrationStep(
                    state = gmaVersion,
                    message = if (helper != null) helper.readProjectId(context) ?: "" else "",
                    mark = if (needAttachFirebase) 1 else 3
                )
            } else {
                IntegrationStep(
                    state = "Not found",
                    mark = if (needAttachFirebase) 8 else 7
                )
            }
            val firebaseStepView =
                IntegrationStepView(context)
            firebaseStepView.titleView.setText("Firebase")
            reportLayout.addView(firebaseStepView.bindStep(firebaseStep))

            // Google Play Services report
            val playServicesStepView =
                IntegrationStepView(context)
            // Presence is judged by the meta-data key alone in what
            // PackageActivityResolver.resolve returns for the session context. The value stored
            // under the key is not checked.
            val playServicesStep = if (PackageActivityResolver.resolve(session.context)
                    .metaData.containsKey("com.google.android.gms.version")
            ) {
                IntegrationStep(
                    state = "Included",
                    mark = 1
                )
            } else {
                IntegrationStep(
                    state = "Not found",
                    mark = 7
                )
            }
            // The title is set after the step is chosen, so both branches get the same label.
            playServicesStep.title = "Google Play Services"
            reportLayout.addView(playServicesStepView.bindStep(playServicesStep))
        }

        run {
            // Permissions report
            val permissionsLayout = createContainerLayout(
                context, createRoundedBackground(context)
            )
            permissionsLayout.orientation = LinearLayout.VERTICAL

            val headerTextView = createLabelView(permissionsLayout, "Optional Permissions", null)
            headerTextView.gravity = Gravity.CENTER
            headerTextView.setTypeface(headerTextView.typeface, Typeface.BOLD)
            content.addView(permissionsLayout)

            // checkPermission returns a view ready to add. The two calls differ in their boolean
            // argument and description text.
            permissionsLayout.addView(
                session.checkPermission(
                    "com.google.android.gms.permission.AD_ID",
                    false,
                    "The permission allows to use the Advertiser ID in ad requests"
                )
            )
            permissionsLayout.addView(
                session.checkPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    true,
                    "This is not mandatory permission, but including it will enable better ad targeting."
                )
            )
        }

        // Device report
        run {
            val deviceReportLayout = createContainerLayout(
                context, createRoundedBackground(context)
            )
            deviceReportLayout.orientation = LinearLayout.VERTICAL

            val header = createLabelView(deviceReportLayout, "Device", null)
            header.gravity = Gravity.CENTER
            header.setTypeface(header.typeface, Typeface.BOLD)
            content.addView(deviceReportLayout)

            deviceReportLayout.addView(
                IntegrationStepView(context).bindStep(
                    IntegrationStep(
                        state = android.os.Build.MANUFACTURER + "(" + android.os.Build.BRAND + ") " + android.os.Build.MODEL,
                        mark = 1,
                        title = "Name"
                    )
                )
            )
            deviceReportLayout.addView(
                IntegrationStepView(context).bindStep(session.countryInfo)
            )

            var androidInfo: IntegrationStep
            // API levels below 21 are reported with mark 8 and an unsupported message. 21 and
            // above get a plain mark-1 row.
            androidInfo = if (Build.VERSION.SDK_INT < 21) {
                IntegrationStep(
                    state = Build.VERSION.RELEASE,
                    message = "The Android version is not supported",
                    mark = 8,
                    title = "Android"
                )
            } else {
                IntegrationStep(state = Build.VERSION.RELEASE, mark = 1, title = "Android")
            }
            deviceReportLayout.addView(
                IntegrationStepView(context).bindStep(androidInfo)
            )

            // Device type codes map as 2 to PC, 5 to Tablet, and 3 or 6 to TV. Every other code,
            // including unknown ones, shows as Phone.
            val typeName = when (SdkService.deviceInfo.deviceType) {
                2 -> "PC"
                5 -> "Tablet"
                3, 6 -> "TV"
                else -> "Phone"
            }
            deviceReportLayout.addView(
                IntegrationStepView(context).bindStep(
                    IntegrationStep(state = typeName, mark = 1, title = "Type")
                )
            )
        }

        // Pages after the first skip all intro animations, so their views keep the alpha, scale
        // and height they were inflated with.
        if (!activity.isFirstPage()) return

        // Start intro animations
        val closeButtonAnimListener = CloseButtonAnimationListener(this)

        run {
            // Add main image animation in
            val logoImageView = view.findViewById<View>(R.id.cas_ip_logo)
            // The logo starts at 1.5x scale, 150dp left, 50dp down and flipped 180 degrees on Y.
            // It then springs back to rest over 1500ms, with the overshoot slightly passing the
            // final values.
            logoImageView.scaleX = 1.5f
            logoImageView.scaleY = 1.5f
            logoImageView.translationX = -(dpToPx(logoImageView.context, 150f)).toFloat()
            logoImageView.translationY = (dpToPx(logoImageView.context, 50f)).toFloat()
            logoImageView.rotationY = 180f
            logoImageView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0f)
                .translationY(0f)
                .rotationY(0f)
                .setInterpolator(OvershootInterpolator())
                .setStartDelay(0)
                .setDuration(1500)
                .start()
        }

        run {
            // Add label animation in
            val testLabelTextView =
                view.findViewById<TextView>(R.id.cas_ip_displaying_test_ad)
            // The label uses adFormat, which must already have been set from the session above, or
            // it would always read interstitial.
            testLabelTextView.text = "You`re displaying test ${adFormat.label} ad."
            testLabelTextView.scaleX = 2f
            testLabelTextView.scaleY = 2f
            testLabelTextView.alpha = 0f
            // No start() call is needed, because ViewPropertyAnimator starts on the next frame by
            // itself. setListener(null) clears any listener left on this view's animator.
            testLabelTextView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setStartDelay(500)
                .setDuration(1000)
                .setListener(null)
        }

        // The 3000ms delay is shared by the nice-job scale, its container's height animation and
        // the check fade. Header and content follow 500ms later, at 3500ms.
        val shortShameDelay = 3000L
        val shortShameDuration = 1000L
        run {
            // Add Nice Job! animation in
            val niceJobTextView = view.findViewById<View>(R.id.cas_ip_nice_job)
            niceJobTextView.scaleX = 1.5f
            niceJobTextView.scaleY = 1.5f
            val niceJobContainer = niceJobTextView.parent
            if (niceJobContainer != null) {
                // The parent is cast to View so its height can be animated alongside the text
                // scale.
                val containerView = niceJobContainer as View
                startHeightAnimation(containerView)
            }
            niceJobTextView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(shortShameDelay)
                .setDuration(shortShameDuration)
                .setListener(null)
        }

        // The three fades are staggered. Only the final content fade gets the close button
        // listener, so that listener receives the content fade's callbacks.
        fadeInView(R.id.cas_ip_check_integrated, shortShameDelay, null)
        fadeInView(R.id.cas_ip_container_header, 3500, null)
        fadeInView(R.id.cas_ip_content, 3500, closeButtonAnimListener)
    }

    /**
     * Fades a child of the fragment view from 0 to 1 over 500ms after the given delay. It returns
     * without effect if the fragment has no view or the id is not found.
     */
    private fun fadeInView(
        viewId: Int, delayMs: Long, listener: CloseButtonAnimationListener?,
    ) {
        val rootView = view ?: return
        val targetView = rootView.findViewById<View>(viewId) ?: return
        // Alpha is zeroed immediately, so the view stays invisible during the whole start delay.
        targetView.alpha = 0f
        targetView.animate()
            .alpha(1f)
            .setStartDelay(delayMs)
            .setDuration(500)
            .setListener(listener)
    }

    companion object {

        /**
         * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 150dp at
         * density 2.625 gives 393.75 + 0.5 = 394.25, which becomes 394.
         */
        private fun dpToPx(context: Context, dp: Float): Int {
            return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
        }

        /**
         * Resizes the view to a fixed 300dp height, then animates it to the height measured in the
         * last layout pass.
         */
        private fun animateHeight(
            targetView: View,
            durationMs: Long,
            startDelay: Long,
        ) {
            // Start from a fixed height, animate to the measured height
            val displayDensity = targetView.context.resources.displayMetrics.density
            // At density 2.0 this is 300 * 2 + 0.5 = 600.5, which truncates to 600 pixels.
            val initialHeight =
                (300f * displayDensity + 0.5f).toInt()
            // Read before the layout params change, so it holds the height from the previous
            // layout. That is why callers post this work until after layout.
            val finalHeight = targetView.measuredHeight
            var layoutParams = targetView.layoutParams
            layoutParams.height = initialHeight
            targetView.layoutParams = layoutParams

            // Animate layout height
            val animator = ValueAnimator.ofInt(initialHeight, finalHeight)
            animator.duration = durationMs
            animator.startDelay = startDelay
            animator.addUpdateListener { valueAnimator ->
                val currentHeight = valueAnimator.animatedValue as Int
                layoutParams = targetView.layoutParams
                // On the last frame the height switches to WRAP_CONTENT instead of the fixed pixel
                // value, so later content changes can still resize the view.
                layoutParams.height =
                    if (currentHeight == finalHeight) ViewGroup.LayoutParams.WRAP_CONTENT
                    else currentHeight
                targetView.layoutParams = layoutParams
            }
            animator.start()
        }

        private fun startHeightAnimation(targetView: View) {
            // Posting defers the animation until after the view has been laid out, so
            // measuredHeight is no longer 0. The animation lasts 1000ms after a 3000ms delay,
            // matching the nice-job text scale.
            targetView.post { animateHeight(targetView, 1000, 3000) }
        }
    }
}
