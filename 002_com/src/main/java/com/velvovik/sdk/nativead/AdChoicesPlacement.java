package com.velvovik.sdk.nativead;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({
        // A preference only; the actual corner can differ. TOP_LEFT is 0, the default.
        AdChoicesPlacement.TOP_LEFT,
        AdChoicesPlacement.TOP_RIGHT,
        AdChoicesPlacement.BOTTOM_RIGHT,
        AdChoicesPlacement.BOTTOM_LEFT
})
public @interface AdChoicesPlacement {

    /**
     * Default preferred placement for the AdChoices icon. This is at the discretion
     * of the SDK.
     */
    int TOP_LEFT = 0;

    /**
     * Preferred placement for the AdChoices icon. This is at the discretion of the
     * SDK.
     */
    int TOP_RIGHT = 1;

    /**
     * Preferred placement for the AdChoices icon. This is at the discretion of the
     * SDK.
     */
    int BOTTOM_RIGHT = 2;

    /**
     * Preferred placement for the AdChoices icon. This is at the discretion of the
     * SDK.
     */
    int BOTTOM_LEFT = 3;
}
