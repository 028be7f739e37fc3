/*
 * Holds one checked row of the integration page as plain mutable fields, filled by the report and
 * shown by InfoRowView.bind, where the status number picks the colour of the value.
 */
package com.velvovik.internal.integration

/**
 * One checked item of the integration page: the found value [title], an optional explanation
 * [subtitle], the [status] mark and the row name [label].
 *
 * Status marks: 0 nothing to show, 1 valid, 2 checking, 3 included but not required, 4 ready,
 * 5 in progress, 6 invalid, 7 warning, 8 error.
 */
class AppAdsResult(
    var title: String = "",
    subtitle: String? = null,
    var status: Int = 0,
    var label: String = ""
) {
    /**
     * Never null: a missing explanation is kept as an empty text.
     */
    var subtitle: String = subtitle ?: ""

    /**
     * Prints all four fields, with the subtitle already turned into its non-null text.
     */
    override fun toString(): String =
        "AppAdsResult(title=$title, subtitle=$subtitle, status=$status, label=$label)"
}

/**
 * The included 4.6.0 integration files call this class IntegrationStep.
 */
typealias IntegrationStep = AppAdsResult
