/*
 * Version-aware wrappers over PackageManager and window APIs. On Android 13 and later the package,
 * application and activity lookups pass flag objects, while earlier releases pass plain int flags.
 * The file also measures the window, sets the display cutout mode and checks a permission for the
 * current process. The ManifestReader object, reachable through two type aliases, exposes these
 * lookups as plain functions, and three of its names return the same application info.
 */
package com.velvovik.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.util.DisplayMetrics
import android.util.Size
import android.view.Window
import android.view.WindowManager
import com.velvovik.internal.integration.IntegrationPageActivity

/**
 * GET_META_DATA makes the returned info carry the manifest meta-data bundle.
 */
internal val Context.applicationInfoCompat: ApplicationInfo
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        packageManager.getApplicationInfo(
            packageName,
            PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
        )
    else packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

internal fun Context.getPackageInfoCompat(flags: Int): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    else packageManager.getPackageInfo(packageName, flags)

internal fun Activity.getActivityInfoCompat(): ActivityInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        /**
         * Flags 0 request only the basic activity info.
         */
        packageManager.getActivityInfo(componentName, PackageManager.ComponentInfoFlags.of(0L))
    else packageManager.getActivityInfo(componentName, 0)

@Suppress("DEPRECATION")
internal fun IntegrationPageActivity.getWindowSize(): Size {
    // On Android 11 and later the size is the current window's bounds; before that it comes from
    // the default display's metrics.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        windowManager.currentWindowMetrics.bounds.run {
            Size(width(), height())
        }

    } else {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        Size(metrics.widthPixels, metrics.heightPixels)
    }

}

@Suppress("DEPRECATION")
internal fun Window?.enableCutoutMode() {
    // Runs only from Android 9 up to, but not including, Android 15. Android 11 and later get
    // ALWAYS, and 9 and 10 get SHORT_EDGES. A null window throws inside runSafe and is logged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        runSafe("Layout In Display Cutout Mode") {
            val window = this!!
            // The attributes are reassigned so that the window applies the changed mode.
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    } else {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
            }
        }
    }
}

internal fun Application.hasPermission(permission: String): Boolean {
    // Checks against this process's own pid and uid, so it reports what this app itself was
    // granted.
    return checkPermission(
        permission, Process.myPid(), Process.myUid()
    ) == PackageManager.PERMISSION_GRANTED
}

/**
 * 001 services and the 002 integration report call the same reader by these names.
 */
internal typealias PackageUtils = ManifestReader
internal typealias PackageActivityResolver = ManifestReader

/**
 * The functions of this file in the `ManifestReader.name(context, ...)` form that callers use.
 */
internal object ManifestReader {

    fun getPackageInfo(context: Context, flags: Int): PackageInfo = context.getPackageInfoCompat(flags)

    /**
     * The application info with the manifest meta-data filled in.
     */
    fun readApplicationInfo(context: Context): ApplicationInfo = context.applicationInfoCompat

    /**
     * getApplicationInfo and load return the same meta-data info as readApplicationInfo.
     */
    fun getApplicationInfo(context: Context): ApplicationInfo = context.applicationInfoCompat

    fun load(context: Context): ApplicationInfo = context.applicationInfoCompat
}
