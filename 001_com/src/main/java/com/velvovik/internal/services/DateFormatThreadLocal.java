/*
 * Gives each thread its own HH:mm:ss SimpleDateFormat, since SimpleDateFormat instances are not
 * thread-safe.
 */
package com.velvovik.internal.services;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormatThreadLocal extends ThreadLocal {
    @Override
    public final Object initialValue() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US);
    }
}
