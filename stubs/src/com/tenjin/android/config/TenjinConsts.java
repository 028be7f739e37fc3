// Stand-in for the Tenjin SDK's constants (com.tenjin:android-sdk is served by no registry): the
// version field that TenjinService reads by reflection.
package com.tenjin.android.config;

public final class TenjinConsts {
    /**
     * Fixed text rather than Tenjin's version number.
     */
    public static final String sdkVersion = "stand-in";

    private TenjinConsts() {
    }
}
