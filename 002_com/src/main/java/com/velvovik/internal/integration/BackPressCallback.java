/*
 * Back-press callback, enabled from construction, that sends every back press to
 * IntegrationPageActivity.goBackToStart for its activity.
 */
package com.velvovik.internal.integration;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {

    public final IntegrationPageActivity activity;

    public BackPressCallback(IntegrationPageActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        IntegrationPageActivity.goBackToStart(activity);
    }
}
