/*
 * Builds one report row in code: a horizontal line with the row name and the checked value, above
 * an explanation line. Callers either preset the name in titleView and call bind, which returns
 * the row so it can be built and bound in one expression, or call showResult from a worker thread,
 * which runs the same bind later on the main thread.
 */
package com.velvovik.internal.integration

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One row of the integration page: the row name in [titleView], the checked value and its status
 * colour on the right, and the explanation below them.
 */
class InfoRowView(context: Context) : LinearLayout(context) {

    val titleView = TextView(context)
    private val valueView = TextView(context)
    private val subtitleView = TextView(context)

    init {
        orientation = VERTICAL
        val line = LinearLayout(context)
        line.orientation = HORIZONTAL
        titleView.setTextColor(Color.WHITE)
        // Zero width with weight 1 lets the name take all the width the value does not need, so
        // the value sits at the right edge.
        line.addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        line.addView(valueView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        subtitleView.setTextColor(Color.LTGRAY)
        // Stays hidden until bind receives a non-empty explanation.
        subtitleView.visibility = View.GONE
        addView(subtitleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Shows the result in this row. A result with no status and no text hides the row; a result
     * without a label keeps the row name already set in [titleView].
     */
    fun bind(result: AppAdsResult): InfoRowView {
        if (result.label.isNotEmpty()) titleView.text = result.label
        // A row that is still being checked and has no found value shows a placeholder instead of
        // a blank.
        valueView.text = if (result.status == 2 && result.title.isEmpty()) "Checking..." else result.title
        valueView.setTextColor(statusColor(result.status))
        subtitleView.text = result.subtitle
        subtitleView.visibility = if (result.subtitle.isEmpty()) View.GONE else View.VISIBLE
        // Only a result with status 0 and all three texts empty hides the whole row; any text or
        // any other status shows it again.
        visibility = if (result.status == 0 && result.title.isEmpty() && result.subtitle.isEmpty() &&
            result.label.isEmpty()
        ) View.GONE else View.VISIBLE
        return this
    }

    /**
     * Binds a result computed on a background thread: the row is updated on the main thread.
     */
    fun showResult(result: AppAdsResult) {
        post { bind(result) }
    }

    private companion object {
        /**
         * Statuses share colours in pairs: 1 with 4, 2 with 3, 5 with 7 and 6 with 8. Status 0 and
         * any number outside 1 to 8 fall back to white.
         */
        fun statusColor(status: Int): Int = when (status) {
            1, 4 -> Color.rgb(76, 175, 80)
            2, 3 -> Color.rgb(3, 169, 244)
            5, 7 -> Color.rgb(255, 165, 0)
            6, 8 -> Color.rgb(244, 67, 54)
            else -> Color.WHITE
        }
    }
}

/**
 * The included 4.6.0 integration files call this view IntegrationStepView.
 */
typealias IntegrationStepView = InfoRowView
