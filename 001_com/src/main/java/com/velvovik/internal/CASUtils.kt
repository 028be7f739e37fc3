/*
 * Extension helpers for the ad SDK. They convert ad sizes in dp to pixel layout params, pick the
 * first usable bid from an OpenRTB-style bid response, write chunked dev logs, compare versions,
 * parse JSON, look up classes by reflection, run queued event runnables and adjust views and
 * windows. Several helpers wrap their work in runSafe, so a failure is logged and yields null
 * instead of propagating. The CASUtils object forwards several alias names to these extensions,
 * and aliases for the same function behave identically.
 */
package com.velvovik.internal

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdSize
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

// Index 0, 1 and 2 select a standard size, any other index keeps the receiver size.
internal fun AdSize.createAdLayoutParams(context: Context, index: Int): ViewGroup.LayoutParams {
    val metrics = context.resources.displayMetrics
    // Index 1 ignores the receiver entirely; only an index outside 0..2 uses the receiver's own
    // width and height.
    val size = when (index) {
        0 -> AdSize.BANNER
        1 -> AdSize.LEADERBOARD
        2 -> AdSize.MEDIUM_RECTANGLE
        else -> this
    }

    // Each dp side is scaled by density and rounded by adding 0.5 before truncating, e.g. 50 dp at
    // density 2.625 gives 131.25 + 0.5 = 131.75, so 131 px.
    return ViewGroup.LayoutParams(
        (size.width * metrics.density + 0.5f).toInt(),
        (size.height * metrics.density + 0.5f).toInt()
    )
}


@Suppress("SameParameterValue")
internal fun AdSize.createBannerLayoutParams(context: Context): ViewGroup.LayoutParams {
    val metrics = context.resources.displayMetrics
    // Heights under 250 are kept and larger ones take MEDIUM_RECTANGLE's height; the width is
    // always the receiver's.
    val height = if (this.height < 250) {
        this.height
    } else AdSize.MEDIUM_RECTANGLE.height
    val width = this.width
    return ViewGroup.LayoutParams(
        (width * metrics.density + 0.5f).toInt(),
        (height * metrics.density + 0.5f).toInt()
    )
}

/**
 * Scans seat bids and their bid arrays in order and returns the first acceptable bid. It returns
 * null when the object is empty, has no seatbid array, or no bid qualifies.
 */
internal fun JSONObject.parseBidResponse(
    auctionId: String
): BidResponse? {
    if (this.length() == 0) {
        return null
    }
    val seatBids = optJSONArray("seatbid")
        ?: return null
    var index = 0
    val length = seatBids.length()
    while (index < length) {
        val seatBid = seatBids.getJSONObject(index++)
        val jsonBids = seatBid.optJSONArray("bid") ?: continue
        var indexInner = 0
        val lengthInner = jsonBids.length()
        while (indexInner < lengthInner) {
            val jsonBid = jsonBids.getJSONObject(indexInner++)
            // impid must match auctionId only when the array holds more than one bid, so a lone
            // bid with impid "x" is accepted for auction "y".
            if (jsonBid.length() == 0 || jsonBids.length() > 1 &&
                jsonBid.optString("impid") != auctionId) {
                continue
            }
            // bidid and cur come from the top-level response with USD as the default currency;
            // price defaults to 0.0 and adm to an empty string.
            return BidResponse(
                jsonBid,
                seatBid.optString("seat"),
                optString("bidid"),
                optString("cur", "USD"),
                jsonBid.optDouble("price", 0.0),
                jsonBid.optString("adm")
            )
        }
    }
    return null
}

@Deprecated(
    message = "This function was a bug and will be removed soon."
)
internal fun DebugUnit.print(code: Int, message: String) {
    debug(message, code)
}

/**
 * A 7000-char body is logged as three debug lines of 3000, 3000 and 1000 chars, each prefixed with
 * (D) and the name.
 */
internal fun DebugUnit.logChunked(name: String, body: String) {
    if (MediationAdFactory.isDevLogsEnabled && body.isNotEmpty()) {
        body.chunked(3000).forEach { chunk ->
            debug("(D) $name: $chunk", 2)
        }
    }
}

// Length of the string followed by its last character in lower case.
internal fun String.lengthAndLastChar(): String {
    if (isEmpty()) return ""

    return StringBuilder(3).apply {
        append(this@lengthAndLastChar.length)
        append(this@lengthAndLastChar.last().lowercaseChar())
    }.toString()
}

// Compares dot separated numeric versions, missing segments count as 0.
internal infix fun String?.isVersionAtLeast(version: String?): Boolean {
    if (this == version || this.isNullOrEmpty() || version.isNullOrEmpty())
        return true
    val sdkSegments = this.split(".")
    val versionSegments = version.split(".")

    val maxSize = maxOf(sdkSegments.size, versionSegments.size)
    // Decides on the first differing segment, e.g. "1.2" against "1.10" compares 2 with 10 and
    // returns false. A non-numeric segment makes toInt throw NumberFormatException.
    for (index in 0 until maxSize) {
        val sdkSegment = (sdkSegments.getOrNull(index) ?: "0").toInt()
        val versionCode = (versionSegments.getOrNull(index) ?: "0").toInt()
        if (sdkSegment < versionCode) {
            return false
        } else if (sdkSegment > versionCode) {
            return true
        }
    }
    return true
}

/**
 * An empty string gives null; otherwise the first JSON value must be an object and is copied into
 * a new HashMap. A top-level array or literal throws JSONException, and text after the object is
 * not read.
 */
internal fun String.parseJsonMap(): HashMap<String, Any?>? {
    if (isNotEmpty()) {
        val tokener = JSONTokener(this)
        val body = tokener.nextValue()
        if (body is JSONObject) {
            return HashMap(JsonUtils.toMap(body))
        }
        throw JSONException("Unterminated object")
    }
    return null
}

internal fun JSONObject.optStringArray(name: String): Array<String>? {
    // A missing key or a non-array value gives null, and so does a getString failure, which
    // runSafe logs.
    val array = opt(name) as? JSONArray
        ?: return null

    return runSafe("Opt Array failed for name $name") {
        Array(array.length()) { array.getString(it) }
    }
}

/**
 * Any failure to find or initialise the class yields null.
 */
internal fun loadClassOrNull(name: String) = runCatching { Class.forName(name) }.getOrNull()

internal fun CASEvent<*>.runEvents() {
    // The head is read before clear(), and each next is read before its node runs. A value that is
    // not a Runnable, or a run that throws, is logged under the tag CAS and the walk goes on.
    var node = root
    clear()
    while (node != null) {
        val current = node
        node = node.next
        runCatching {
            (current.value as Runnable).run()
        }.onFailure {
            Log.e("CAS", "From event", it)
        }
    }
}

internal fun View.removeFromParent() {
    runSafe("Remove View from parent failed") {
        (parent as? ViewGroup)?.removeView(this)
    }
}

internal fun Window?.hideSystemBars() {
    runSafe("Hide System bars failed") {
        // A null window throws here and runSafe logs it. Hidden bars reappear briefly when the
        // user swipes from an edge.
        val window = this!!
        WindowCompat.getInsetsController(window, window.decorView).run {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}

/**
 * Runs the body and returns its result, or null when it throws; the failure is logged with the
 * message. AssertionError is not caught.
 */
internal inline fun <T> runSafe(message: String, body: () -> T): T? {
    return try {
        body()
    } catch (e: AssertionError) {
        throw e
    } catch (e: Throwable) {
        ErrorLogger.log(e, StringUtils.builderOf(message, ' '), AppServices, Log.ERROR)
        null
    }
}

/**
 * The functions of this file in the `CASUtils.name(receiver, ...)` form that callers use.
 */
internal object CASUtils {

    fun removeFromParent(view: View) = view.removeFromParent()

    /**
     * Detaches the view from any parent before it is added to a container.
     */
    fun prepareView(view: View) = view.removeFromParent()

    fun hideSystemBars(window: Window?) = window.hideSystemBars()

    fun runEvents(event: CASEvent<*>) = event.runEvents()

    fun optStringArray(json: JSONObject, name: String) = json.optStringArray(name)

    fun loadClassOrNull(name: String) = com.velvovik.internal.loadClassOrNull(name)

    fun findClass(name: String) = com.velvovik.internal.loadClassOrNull(name)

    fun parseBidResponse(json: JSONObject, auctionId: String) = json.parseBidResponse(auctionId)

    fun parseBid(json: JSONObject, auctionId: String) = json.parseBidResponse(auctionId)

    fun createAdLayoutParams(size: AdSize, context: Context, index: Int) =
        size.createAdLayoutParams(context, index)

    fun createBannerLayoutParams(size: AdSize, context: Context) =
        size.createBannerLayoutParams(context)

    /**
     * Despite its name, this overload uses the index-based sizing of createAdLayoutParams, not the
     * capped banner height.
     */
    fun createBannerLayoutParams(size: AdSize, context: Context, index: Int) =
        size.createAdLayoutParams(context, index)

    fun createAdaptiveLayoutParams(size: AdSize, context: Context) =
        size.createBannerLayoutParams(context)

    /**
     * All four log names forward to logChunked.
     */
    fun logJson(unit: DebugUnit, name: String, body: String) = unit.logChunked(name, body)

    fun logContent(unit: DebugUnit, name: String, body: String) = unit.logChunked(name, body)

    fun logDev(unit: DebugUnit, name: String, body: String) = unit.logChunked(name, body)

    fun debugJson(unit: DebugUnit, name: String, body: String) = unit.logChunked(name, body)

    /**
     * Suffix of the cache and settings names for a CAS id, for example "6r" for "Banner".
     */
    fun toSuffix(casId: String) = casId.lengthAndLastChar()

    fun toPrefSuffix(casId: String) = casId.lengthAndLastChar()

    fun getConfigKey(casId: String) = casId.lengthAndLastChar()

    /**
     * True when version is at least minVersion, or when either of them is null or empty.
     */
    fun isVersionSupported(version: String?, minVersion: String?) = version isVersionAtLeast minVersion
}
