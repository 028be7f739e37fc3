/*
 * Maps each ad type to a single-bit flag, so enabled types can be ORed into one int mask. For
 * example, Banner | Rewarded gives 5, while None adds nothing to a mask.
 */
package com.cleversolutions.ads

/**
 * Type of ad used to enable loading in a [MediationManager].
 *
 * The flag of a type is the bit of the matching [com.velvovik.sdk.AdFormat], so type flags and
 * format bits can be joined in one mask; [None] has no flag.
 */
enum class AdType(private val flag: Int) {
    Banner(1),
    Interstitial(2),
    Rewarded(4),
    Native(8),
    AppOpen(64),
    None(0);

    /**
     * Bit of this type in a mask of enabled types.
     */
    fun toFlag(): Int = flag
}
