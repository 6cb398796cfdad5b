/*
 * Draws one radio-button answer row that can show a free-text field while chosen. The field is
 * visible only while the row is checked and setFreeTextAnswer(true) has been called, so that flag
 * must be set before setChecked or a tap. A tap on the container selects an unchecked row and
 * calls the listener. Tapping a row that is already checked does nothing, since the row never
 * unchecks itself.
 */
package lt.zalvanor.app.views.answers

import android.content.Context
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import lt.zalvanor.app.R

class AnswerChooseSingle(context: Context) : LinearLayout(context) {
    private var container: LinearLayout? = null
    private var textView: TextView? = null
    private var radioButton: RadioButton? = null
    private var editText: EditText? = null

    private var hasFreeTextAnswer: Boolean = false

    init {
        inflate(context, R.layout.answer_choose_single, this)

        this.container = findViewById(R.id.container)
        this.textView = findViewById(R.id.textView)
        this.radioButton = findViewById(R.id.radioButton)
        this.editText = findViewById(R.id.editText)
    }

    fun setText(text : String) {
        this.textView?.text = text
    }

    fun setEditTextText(text: String) {
        this.editText?.setText(text)
    }

    fun getEditText() : String{
        // A missing field gives the string "null", because toString is called on a null value.
        return (editText?.text).toString()
    }

    fun setFreeTextAnswer(state : Boolean) {
        this.hasFreeTextAnswer = state
    }

    fun setChecked(state : Boolean) {
        this.radioButton?.isChecked = state

        // Unchecking hides the field even when free text is allowed.
        if (state && hasFreeTextAnswer) editText?.visibility = View.VISIBLE
        else editText?.visibility = View.GONE
    }

    fun onTextChangeListener(listener : TextWatcher) {
        this.editText?.addTextChangedListener(listener)
    }

    fun onClickListener(listener: OnClickListener) {
        this.container?.setOnClickListener {
            // The !! needs a radioButton in the layout.
            if (!this.radioButton?.isChecked!!) {
                this.radioButton?.isChecked = true

                if (hasFreeTextAnswer) editText?.visibility = View.VISIBLE

                listener.onClick(it)
            }
        }
    }
}
