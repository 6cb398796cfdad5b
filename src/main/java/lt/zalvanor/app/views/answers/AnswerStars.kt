/*
 * Shows a star rating bar inflated from its layout and turns each rating change into a new Answer,
 * marked answered and holding that rating, which is handed to the listener set at that moment.
 */
package lt.zalvanor.app.views.answers

import android.content.Context
import android.widget.LinearLayout
import android.widget.RatingBar

import lt.zalvanor.app.R
import lt.zalvanor.app.database.models.objects.Answer
import lt.zalvanor.app.views.QuizQuestion

/**
 * View with a star rating bar that reports the chosen rating as an answer
 */
class AnswerStars internal constructor(context: Context) : LinearLayout(context) {
    private var ratingBar: RatingBar? = null
    private var answerListener: QuizQuestion.AnswerListener? = null

    fun setAnswerListener(listener: QuizQuestion.AnswerListener?) {
        this.answerListener = listener
    }

    init {
        inflate(context, R.layout.answer_stars, this)
        ratingBar = findViewById(R.id.ratingBar)

        ratingBar?.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
            // fromUser is not checked, so a rating set through setRating also produces an Answer;
            // when no listener is set, the Answer is dropped.
            override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
                val answer = Answer()
                answer.answered = true
                answer.rating = rating
                answerListener?.onAnswer(answer)
            }
        }
    }

    fun setRating(rating: Float) {
        ratingBar?.rating = rating
    }
}
