// Stand-in for the Tenjin SDK's callback interface (com.tenjin:android-sdk is served by no registry).
package com.tenjin.android;

import java.util.Map;

public interface AttributionInfoCallback {
    void onSuccess(Map<String, String> data);
}
