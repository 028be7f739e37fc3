/*
 * Keeps per-id usage bitmasks in SharedPreferences. Each helper reads the stored int, ORs in the
 * new flags and writes only when a flag was missing, so repeated calls cost no writes. The file
 * also checks cache ages and tracks the set of active suffixes.
 */
package com.velvovik.internal.services

import android.content.SharedPreferences
import com.velvovik.internal.CASUtils
import com.velvovik.internal.content.nativead.AdContentBase
import com.velvovik.mediation.core.MediationBannerAdRequest

/*
 * Preference helpers that record which ad formats and banner sizes the app requests, per CAS ID.
 * The config request reads them back from "using_ad_formats" and "using_banner_size".
 */

/**
 * Adds the format bit to the formats used by the CAS ID.
 */
internal fun SharedPreferences.saveFormatUsage(bit: Int, casId: String) {
    val key = "using_ad_formats" + CASUtils.toSuffix(casId)
    val used = getInt(key, 0)
    // Example: a stored 5 and bit 2 give 5 and 2 = 0, so 7 is written; bit 4 is already set and
    // nothing is written.
    if (used and bit != bit) {
        edit().putInt(key, used or bit).apply()
    }
}

/**
 * Adds the banner size flags of the request: adaptive sizes 8, inline sizes 32 (48 for size id
 * 3), plus 1, 2 or 4 for size ids 0, 1 and 2. For example, an adaptive size with id 1 saves 9.
 */
internal fun saveBannerSizeUsage(prefs: SharedPreferences, request: AdContentBase) {
    val bannerRequest = request as? MediationBannerAdRequest ?: return
    val adSize = bannerRequest.adSize
    val adSizeId = bannerRequest.adSizeId
    var sizeFlags = 0
    if (adSize.isAdaptive) {
        sizeFlags = 8
    } else if (adSize.isInline) {
        // Adaptive wins when a size reports both. Any other size adds no size flag, only its id
        // flag.
        sizeFlags = if (adSizeId == 3) 48 else 32
    }
    val idFlags = when (adSizeId) {
        0 -> 1
        1 -> 2
        2 -> 4
        else -> 0
    }
    val key = "using_banner_size" + CASUtils.toSuffix(request.casId)
    val used = prefs.getInt(key, 0)
    val flags = sizeFlags or idFlags
    // Flags only accumulate; bits set by earlier requests are never cleared here.
    if (used and flags != flags) {
        prefs.edit().putInt(key, used or flags).apply()
    }
}

/**
 * True when the time in milliseconds stored as a string under key is missing or older than
 * limit minutes.
 */
internal fun isCacheExpired(prefs: SharedPreferences, key: String, limit: Long): Boolean {
    val time = prefs.getString(key, null)?.toLongOrNull() ?: return true
    // The limit is in minutes, so 30 allows 1,800,000 ms. An unreadable value counts as expired,
    // while a time in the future does not.
    return System.currentTimeMillis() - time > limit * 60_000L
}

/**
 * Adds the suffix to the "cas_suffix_active" set, whose preferences are cleared when the app
 * version changes.
 */
internal fun SharedPreferences.Editor.addActiveSuffix(prefs: SharedPreferences, suffix: String) {
    val active = prefs.getStringSet("cas_suffix_active", null)
    if (active == null || !active.contains(suffix)) {
        // The set returned by getStringSet must not be modified, so a copy is written. Only the
        // editor is changed, and the caller must apply or commit it.
        putStringSet("cas_suffix_active", HashSet(active ?: emptySet()).apply { add(suffix) })
    }
}
