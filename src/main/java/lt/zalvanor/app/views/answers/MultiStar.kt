/*
 * Inflates a layout holding a rating bar and a text label and keeps references to both, so callers
 * can fill them in.
 */
package lt.zalvanor.app.views.answers

import android.content.Context
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import lt.zalvanor.app.R

/**
 * View for multiple stars
 */
class MultiStar(context: Context) : LinearLayout(context) {
    /**
     * Public so callers read or set the stars directly; only the label goes through setText.
     */
    var ratingBar: RatingBar? = null
    private var textView: TextView? = null

    init {
        inflate(context, R.layout.answer_multiple_stars, this)
        ratingBar = findViewById(R.id.ratingBar)
        textView = findViewById(R.id.text)
    }

    fun setText(text: String) {
        textView?.text = text
    }
}
