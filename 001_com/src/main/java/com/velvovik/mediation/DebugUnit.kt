/*
 * Logging helpers for any DebugUnit. Every variant ends in AppServices.log with a numeric level,
 * and several check the level first so the message is not built when it would be filtered out.
 */
package com.velvovik.mediation

import android.util.Log
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAd

/**
 * Brief interface for logging and debugging
 */
interface DebugUnit {

	/**
	 * Preferable tag for custom Ad SDK logging.
	 */
	val logTag: String
}

/**
 * A level passes when it is at least AppServices.logLevel. With logLevel 4, the default 3 is
 * filtered out and 6 is logged.
 */
fun DebugUnit.isDebugLogEnabled(lvl: Int = 3): Boolean {
	return lvl >= AppServices.logLevel
}

fun DebugUnit.debug(msg: String, lvl: Int) = AppServices.log(lvl, this, msg)

/**
 * JvmName gives Java callers static entry points that take the unit as an argument.
 */
@JvmName("isDebugLogEnabledFor")
fun isDebugLogEnabled(unit: DebugUnit, lvl: Int): Boolean = unit.isDebugLogEnabled(lvl)

@JvmName("debugFor")
fun debug(unit: DebugUnit, msg: String, lvl: Int) = unit.debug(msg, lvl)

/**
 * A null receiver yields "Unlinked > ownTag".
 */
internal inline fun DebugUnit?.getParentLogTag(ownTag: String): String {
	return "${this?.logTag ?: "Unlinked"} > $ownTag"
}

inline fun DebugUnit.debug(msg: String) = debug(msg, 3)

inline fun DebugUnit.debug(lvl: Int = 3, message: () -> String) {
	if (isDebugLogEnabled(lvl)) debug(message(), lvl)
}

inline fun DebugUnit.debug(msg: String, tr: Throwable, lvl: Int = 5) {
	debug("$msg ${Log.getStackTraceString(tr)}", lvl)
}

inline fun DebugUnit.debug(msg: String, ad: MediationAd, lvl: Int = 3) {
	if (isDebugLogEnabled(lvl)) {
		debug("${ad.sourceName}: $msg", lvl)
	}
}

inline fun DebugUnit.debug(msg: String, ad: MediationAd, tr: Throwable, lvl: Int = 6) {
	if (isDebugLogEnabled(lvl)) {
		debug("${ad.sourceName}: $msg ${Log.getStackTraceString(tr)}", lvl)
	}
}

inline fun DebugUnit.debug(ad: MediationAd, lvl: Int = 3, message: () -> String) {
	if (isDebugLogEnabled(lvl)) debug("${ad.sourceName}: ${message()}", lvl)
}

/**
 * AssertionError is rethrown. Any other throwable is logged with its stack trace and becomes null,
 * so a null result can mean either a failure or a null returned by body.
 */
inline fun <T : Any> DebugUnit.debugCatch(title: String, lvl: Int = 6, body: () -> T?): T? {
	return try {
		body()
	} catch (e: AssertionError) {
		throw e
	} catch (e: Throwable) {
		debug("$title ${Log.getStackTraceString(e)}", lvl)
		null
	}
}
