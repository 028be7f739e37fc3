package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

/**
 * The host app's part: builds a mediation manager in test mode and prints the initialization result.
 */
class ExampleActivity : Activity() {
	lateinit var manager: MediationManager
	val log = mutableListOf<String>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		manager = CAS.buildManager()
			.withCasId(CAS.TEST_ID)
			.withTestAdMode(true)
			.withConsentFlow(ConsentFlow(false))
			.withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)
			.withCompletionListener { config ->
				print("Initialized: error=${config.error} country=${config.countryCode} " +
						"consentRequired=${config.isConsentRequired}")
			}
			.build(this)
	}

	fun print(line: String) {
		log.add(line)
		println("[example] $line")
	}
}
