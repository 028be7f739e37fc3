/*
 * Models a banner size in dp as a width, a height and a mode flag, so that standard, adaptive and
 * inline sizes with equal numbers stay distinct. The factory methods read DisplayMetrics to turn
 * the screen size from pixels into dp. The pixel methods reverse that step for a given context.
 * findClosestSize maps any size onto one of the three standard constants. Instances are immutable
 * and are compared by all three fields.
 */
package com.cleversolutions.ads;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

/**
 * Size of a banner ad in density-independent pixels (dp).
 * <p>
 * A size is standard (fixed width and height), adaptive (the width of the screen and a height
 * chosen for it) or inline (a width and a maximum height given by the app).
 * <p>
 * Declared in Java so that Kotlin callers may use {@code size.isAdaptive()} as well as
 * {@code size.isAdaptive}.
 */
public final class AdSize {

    /**
     * The mode only changes the isAdaptive, isInline, equals, hashCode and toString results; the
     * dp numbers mean the same in every mode.
     */
    private static final int MODE_STANDARD = 0;
    private static final int MODE_ADAPTIVE = 1;
    private static final int MODE_INLINE = 2;

    /**
     * Standard banner, 320x50 dp.
     */
    @NonNull
    public static final AdSize BANNER = new AdSize(320, 50, MODE_STANDARD);

    /**
     * Leaderboard banner for tablets, 728x90 dp.
     */
    @NonNull
    public static final AdSize LEADERBOARD = new AdSize(728, 90, MODE_STANDARD);

    /**
     * Medium rectangle, 300x250 dp.
     */
    @NonNull
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, MODE_STANDARD);

    /**
     * Both dimensions are in dp, and the constructor does not check their range.
     */
    private final int width;
    private final int height;
    private final int mode;

    private AdSize(int width, int height, int mode) {
        this.width = width;
        this.height = height;
        this.mode = mode;
    }

    /**
     * Standard size that fits the screen: {@link #LEADERBOARD} when the screen is at least
     * 728 dp wide, otherwise {@link #BANNER}.
     */
    @NonNull
    public static AdSize getSmartBanner(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 pixels at density 2.625 gives 411 dp after truncation, which is below
        // 728, so BANNER is returned.
        int screenWidth = (int) (metrics.widthPixels / metrics.density);
        return screenWidth >= LEADERBOARD.width ? LEADERBOARD : BANNER;
    }

    /**
     * Adaptive size with the full width of the screen. The height is 15% of the screen height,
     * but not less than 50 dp and not more than 90 dp.
     */
    @NonNull
    public static AdSize getAdaptiveBannerInScreen(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = (int) (metrics.widthPixels / metrics.density);
        int screenHeight = (int) (metrics.heightPixels / metrics.density);
        // For example, a screen 891 dp tall gives 891 * 15 / 100 = 133 in integer math; that is
        // capped to 90 and then kept, because 90 is above 50. A screen 400 dp tall gives 60.
        int height = Math.max(BANNER.height, Math.min(LEADERBOARD.height, screenHeight * 15 / 100));
        return new AdSize(screenWidth, height, MODE_ADAPTIVE);
    }

    /**
     * Inline size for an ad placed among the app content.
     *
     * @param width     width of the ad in dp.
     * @param maxHeight the most height in dp the ad may take.
     */
    @NonNull
    public static AdSize getInlineBanner(int width, int maxHeight) {
        return new AdSize(width, maxHeight, MODE_INLINE);
    }

    /**
     * Width in dp.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Height in dp; for an inline size, the most height the ad may take.
     */
    public int getHeight() {
        return height;
    }

    /**
     * True for a size made by {@link #getAdaptiveBannerInScreen(Context)}.
     */
    public boolean isAdaptive() {
        return mode == MODE_ADAPTIVE;
    }

    /**
     * True for a size made by {@link #getInlineBanner(int, int)}.
     */
    public boolean isInline() {
        return mode == MODE_INLINE;
    }

    /**
     * Width in pixels of the display of the context, rounded to the nearest pixel.
     */
    public int widthPixels(@NonNull Context context) {
        // Adding 0.5 before the int cast rounds half up: 50 dp at density 2.625 is 131.25, which
        // gives 131, while 320 dp gives exactly 840.
        return (int) (width * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Height in pixels of the display of the context, rounded to the nearest pixel.
     */
    public int heightPixels(@NonNull Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Width (x) and height (y) in pixels of the display of the context.
     */
    @NonNull
    public Point toPixels(@NonNull Context context) {
        return new Point(widthPixels(context), heightPixels(context));
    }

    /**
     * The largest standard size that fits into this size: {@link #MEDIUM_RECTANGLE},
     * {@link #LEADERBOARD} or {@link #BANNER}, checked in that order.
     * When none of them fits, this size itself is returned.
     */
    @NonNull
    public AdSize findClosestSize() {
        // The order decides ties: an inline size of 728x300 fits both MEDIUM_RECTANGLE and
        // LEADERBOARD and gets MEDIUM_RECTANGLE. A size of 320x100 fails the first two checks and
        // gets BANNER.
        if (fits(MEDIUM_RECTANGLE)) return MEDIUM_RECTANGLE;
        if (fits(LEADERBOARD)) return LEADERBOARD;
        if (fits(BANNER)) return BANNER;
        return this;
    }

    /**
     * True when the given size is no larger than this one in both dimensions.
     */
    private boolean fits(AdSize size) {
        return size.width <= width && size.height <= height;
    }

    /**
     * The mode takes part, so an inline 320x50 is not equal to BANNER.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AdSize)) return false;
        AdSize size = (AdSize) other;
        return width == size.width && height == size.height && mode == size.mode;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal sizes always hash alike.
        return (width * 31 + height) * 31 + mode;
    }

    @NonNull
    @Override
    public String toString() {
        // For example, an adaptive size gives "Adaptive(411x90)", while a standard size gives
        // "320x50".
        String size = width + "x" + height;
        switch (mode) {
            case MODE_ADAPTIVE:
                return "Adaptive(" + size + ")";
            case MODE_INLINE:
                return "Inline(" + size + ")";
            default:
                return size;
        }
    }
}
