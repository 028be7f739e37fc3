/*
 * Forwards Tenjin attribution once per listener. A map with neither an ad network nor a campaign
 * name is ignored, and a later callback may still succeed. The first usable map logs an analytics
 * event when bit 32768 of collectAnalytics is set. It then fills collector 11 with whichever of
 * campaign name, network and remote campaign id are present, and posts it to CASHandler.work.
 */
package com.velvovik.internal.services

import android.os.Bundle
import com.velvovik.internal.main.SettingsManager
import com.velvovik.sdk.base.CASHandler
import com.tenjin.android.AttributionInfoCallback

internal class TenjinAttributionListener(
    val services: SettingsManager
) : AttributionInfoCallback {

    var attributionSent = false

    override fun onSuccess(attributionInfo: Map<String, String>?) {
        if (attributionSent || attributionInfo.isNullOrEmpty()) return

        val adNetwork = attributionInfo["ad_network"]
        val campaignName = attributionInfo["campaign_name"]

        if (campaignName == null && adNetwork == null) return

        attributionSent = true

        if (services.stats.collectAnalytics.and(32768) == 32768) {
            AppServices.analytics?.logEvent("TenjinAttributionInfo", Bundle().apply {
                adNetwork?.let { putString("ad_network", it) }
                campaignName?.let { putString("campaign_name", it) }
            })
        }

        // Without that collector, the analytics event is still logged but nothing else is sent,
        // and attributionSent already blocks later calls.
        val collector = services.collectors.getCollector(11) ?: return
        val remoteCampaignId = attributionInfo["remote_campaign_id"]

        collector.builder.let {
            campaignName?.let { campaign ->
                it.name("campaign_name")
                it.value(campaign)
            }
        }
        collector.builder.let {
            adNetwork?.let { ad_network ->
                it.name("campaign_source")
                it.value(ad_network)
            }
        }
        collector.builder.let {
            remoteCampaignId?.let { campaign_id ->
                it.name("campaign_id")
                it.value(campaign_id)
            }
        }
        CASHandler.work(collector)
    }
}
