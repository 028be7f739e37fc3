/*
 * Holds a purchase as four constructor values plus store and validation data. The four validation
 * fields can only be set together through setSubsValidation, and the copy constructor uses the
 * same call, so a copy carries all of them.
 */
package com.velvovik.sdk

/**
 * In-app purchase reported with `CAS.reportPurchase`.
 *
 * @param productId Identifier of the purchased product.
 * @param currency ISO 4217 code of the currency of [price].
 * @param price Price of one product.
 * @param quantity Number of products purchased.
 */
class PurchaseInfo(
    val productId: String?,
    val currency: String?,
    val price: Double,
    val quantity: Int
) {

    /**
     * Store that handled the purchase: null for Google Play, `"amazon"` for the Amazon Appstore.
     */
    var provider: String? = null

    /**
     * Identifier of the user in the store, if the store gives one.
     */
    var userId: String? = null

    /**
     * Original JSON of the purchase (the receipt).
     */
    var json: String? = null
        private set

    /**
     * Signature of [json].
     */
    var signature: String? = null
        private set

    /**
     * Purchase token of a subscription.
     */
    var subscriptionToken: String? = null
        private set

    /**
     * Time of the subscription purchase in milliseconds, or 0 when not set.
     */
    var subscriptionTime: Long = 0
        private set

    /**
     * Copy of [other], so that a queued purchase does not change with the original.
     */
    constructor(other: PurchaseInfo) : this(
        other.productId, other.currency, other.price, other.quantity
    ) {
        // All fields are numbers or strings, so once they are copied, later changes to the other
        // purchase do not reach this one.
        provider = other.provider
        userId = other.userId
        // Copying through setSubsValidation passes all four validation values over in one call,
        // including nulls and a time of 0.
        setSubsValidation(
            other.json, other.signature, other.subscriptionToken, other.subscriptionTime
        )
    }

    /**
     * Set the data used to validate the purchase.
     *
     * @param json Original JSON of the purchase.
     * @param signature Signature of the JSON.
     * @param subscriptionToken Purchase token of a subscription, or null.
     * @param subscriptionTime Time of the subscription purchase in milliseconds, or 0.
     */
    fun setSubsValidation(
        json: String?,
        signature: String?,
        subscriptionToken: String?,
        subscriptionTime: Long
    ) {
        // Every call overwrites all four values, so passing null for signature clears an earlier
        // one even when json stays the same.
        this.json = json
        this.signature = signature
        this.subscriptionToken = subscriptionToken
        this.subscriptionTime = subscriptionTime
    }
}
