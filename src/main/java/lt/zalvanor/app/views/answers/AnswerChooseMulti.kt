/*
 * Draws one checkbox answer row from the answer_choose_multi layout and reports its toggled state.
 * A tap anywhere in the container flips the checkbox and passes the new state to the ClickListener
 * given to onClickListener, while setChecked changes the box without calling it.
 */
package lt.zalvanor.app.views.answers

import android.content.Context
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import lt.zalvanor.app.R
import lt.zalvanor.app.views.QuizQuestion

class AnswerChooseMulti(context: Context) : LinearLayout(context) {
    private var container: LinearLayout? = null
    private var textView: TextView? = null
    private var checkBox: CheckBox? = null

    private var answerListener : QuizQuestion.AnswerListener? = null

    init {
        inflate(context, R.layout.answer_choose_multi, this)

        this.container = findViewById(R.id.container)
        this.textView = findViewById(R.id.textView)
        this.checkBox = findViewById(R.id.checkBox)
    }

    fun setAnswerListener(answerListener: QuizQuestion.AnswerListener?) {
        this.answerListener = answerListener
    }

    fun setText(text : String) {
        this.textView?.text = text
    }

    fun setChecked(state : Boolean) {
        this.checkBox?.isChecked = state
    }

    interface ClickListener {
        fun onClick(state : Boolean)
    }

    fun onClickListener(listener: ClickListener) {
        this.container?.setOnClickListener {
            // Needs a checkBox in the layout, since !! throws when it is null; the state passed on
            // is the flipped one.
            this.checkBox?.isChecked = !this.checkBox?.isChecked!!
            listener.onClick(this.checkBox?.isChecked!!)
        }
    }
}
