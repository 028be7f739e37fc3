/*
 * Builds the consent UI pieces. create() returns a UmpConsentPlatform, and createBottomSheetDialog
 * assembles a Material BottomSheetDialog with no compile-time reference to its classes. Any
 * missing class or method throws from Class.forName or getMethod.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import androidx.annotation.DoNotInline
import com.velvovik.sdk.android.R

internal object ConsentPlatformFactory {

    @DoNotInline
    fun create(context: Context): ConsentPlatform {
        return UmpConsentPlatform(context)
    }

    // BottomSheetDialog and its behavior are accessed through reflection
    fun createBottomSheetDialog(activity: Activity): Dialog {
        val dialogClass =
            Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog")
        val dialog = dialogClass.getConstructor(Context::class.java).newInstance(activity) as Dialog
        // The result is a sheet the user cannot cancel or drag away. It shows cas_consent_layout
        // and opens expanded.
        dialogClass.getMethod("setCancelable", Boolean::class.javaPrimitiveType)
            .invoke(dialog, false)
        dialogClass.getMethod("setDismissWithAnimation", Boolean::class.javaPrimitiveType)
            .invoke(dialog, true)
        dialogClass.getMethod("setContentView", Int::class.javaPrimitiveType)
            .invoke(dialog, R.layout.cas_consent_layout)
        // getBehavior's result is looked up on its runtime class, since no behavior type is
        // referenced directly.
        val behavior = dialogClass.getMethod("getBehavior").invoke(dialog)
        val behaviorClass = behavior.javaClass
        behaviorClass.getMethod("setDraggable", Boolean::class.javaPrimitiveType)
            .invoke(behavior, false)
        // 3 is BottomSheetBehavior.STATE_EXPANDED
        behaviorClass.getMethod("setState", Int::class.javaPrimitiveType)
            .invoke(behavior, 3)
        return dialog
    }
}
