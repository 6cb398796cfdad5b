/*
 * Lets the user pick a percentage on a seek bar and mirrors the value in a label, for example
 * "40%". Each change goes to the answer listener as an answered Answer holding that percentage.
 * setPercentage moves the bar, and that move goes through the same change callback.
 */
package lt.zalvanor.app.views.answers

import android.content.Context
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import lt.zalvanor.app.R
import lt.zalvanor.app.database.models.objects.Answer
import lt.zalvanor.app.views.QuizQuestion

class AnswerPercentage: LinearLayout {

    private var seekBar: SeekBar? = null
    private var answerListener: QuizQuestion.AnswerListener? = null
    private var percentageTextView: TextView? = null

    constructor(context: Context): super(context)

    init {
        inflate(context, R.layout.answer_percentage, this)
        seekBar = findViewById(R.id.seekBar)
        percentageTextView = findViewById(R.id.percentageTextView)
        // Shows the bar's starting progress before any change arrives.
        percentageTextView?.text = "${seekBar?.progress}%"
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Runs for drags and for setPercentage alike. Because fromUser is ignored, a restored
            // value is also reported once a listener is set.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                percentageTextView?.text = "${progress}%"
                val answer = Answer()
                answer.answered = true
                answer.percentage = progress
                if (answerListener != null) {
                    answerListener!!.onAnswer(answer)
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })
    }

    fun setAnswerListener(answerListener: QuizQuestion.AnswerListener?) {
        this.answerListener = answerListener
    }

    /**
     * Setting the value the bar already has triggers no change callback, so neither the label nor
     * the listener is touched.
     */
    fun setPercentage(percentage: Int) {
        seekBar?.progress = percentage
    }
}
