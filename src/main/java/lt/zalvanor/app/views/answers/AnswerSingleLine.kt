/*
 * Wraps a single-line text field and reports every edit as a new Answer carrying the whole current
 * text, marked answered only when that text is non-empty. The watcher is added in
 * setAnswerListener, not at creation, so edits made before that call, including setText, reach no
 * listener.
 */
package lt.zalvanor.app.views.answers

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

import lt.zalvanor.app.R
import lt.zalvanor.app.database.models.objects.Answer
import lt.zalvanor.app.views.QuizQuestion

class AnswerSingleLine: LinearLayout {

    private var editText: EditText? = null
    private var answerListener: QuizQuestion.AnswerListener? = null

    constructor(context: Context): super(context)

    init {
        inflate(context, R.layout.answer_single_line, this)
        editText = findViewById(R.id.editText)
    }

    fun setAnswerListener(answerListener: QuizQuestion.AnswerListener?) {
        this.answerListener = answerListener
        editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val answer = Answer()
                answer.answered = (s != null) && s.isNotEmpty()
                answer.text = s.toString()
                this@AnswerSingleLine.answerListener?.onAnswer(answer)
            }
        })
    }

    /**
     * Called after setAnswerListener, this fires the watcher and reports the given text as an
     * answer; for example, an empty string gives answered false.
     */
    fun setText(text: String) {
        editText?.setText(text)
    }
}
