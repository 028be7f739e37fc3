/*
 * Callback interface whose single method receives a non-null SettingsManager.
 */
package com.velvovik.internal.main;

import androidx.annotation.NonNull;

public interface ConfigListener {

    void initServices(@NonNull SettingsManager container);

}
