/*
 * Shows one five-star rating bar per answer text, stacked in a container, and reports each rating
 * change with the answer's index and text. setData tags each bar by its position so setSelections
 * can restore saved ratings afterwards.
 */
package lt.zalvanor.app.views.answers

import android.content.Context
import android.widget.LinearLayout
import android.widget.RatingBar

import java.util.ArrayList

import lt.zalvanor.app.R
import lt.zalvanor.app.database.models.objects.Answer
import lt.zalvanor.app.views.QuizQuestion

class AnswerMatrixStars: LinearLayout {

    private var answerListener: QuizQuestion.AnswerListener? = null
    private var selectListener: SelectListener? = null
    private var container: LinearLayout? = null

    constructor(context: Context): super(context)

    init {
        inflate(context, R.layout.answer_matrix_no_scroll, this)
        container = findViewById(R.id.container)
    }

    fun setAnswerListener(answerListener: QuizQuestion.AnswerListener?) {
        this.answerListener = answerListener
    }

    fun setSelectListener(selectListener: SelectListener) {
        this.selectListener = selectListener
    }

    /**
     * Looks bars up by index tag, so it must follow setData. Setting a rating here also fires the
     * change listener, which reports the restored value if a select listener is set. Null scores
     * are skipped.
     */
    fun setSelections(answer: Answer?) {
        if (answer != null) {
            for(index in answer.selectedMultipleFloat.keys) {
                val score = answer.selectedMultipleFloat.get(index)
                val ratingBar: RatingBar = findViewWithTag("ratingBar$index")
                if (score != null) {
                    ratingBar.rating = score
                }
            }
        }
    }

    fun setData(answers: ArrayList<String>) {
        var index = 0
        for (option in answers) {
            val multiStar = MultiStar(context)
            multiStar.setText(option)
            multiStar.ratingBar?.numStars = 5
            multiStar.ratingBar?.tag = "ratingBar$index"
            // A fixed copy of the counter for the lambda; capturing the var itself would give
            // every listener the counter's final value.
            val optionIndex = index
            // Fires for user and programmatic changes alike, because fromUser is not checked.
            multiStar.ratingBar?.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                selectListener?.onSelected(optionIndex, option, rating)
            }
            container?.addView(multiStar)
            index++
        }
    }

    interface SelectListener {
        fun onSelected(answerIndex: Int, answerText: String, rating: Float)
    }
}
