/*
 * Presents answer choices in a Spinner, optionally with a trailing "other" entry that reveals a
 * free-text field. setData builds the adapter and the selection listener. setSelection restores a
 * saved choice and text, and it reads answersSize from setData, so setData should run first. Each
 * selection builds a new Answer and sends it to the AnswerListener. freeText keeps the typed
 * "other" text across switches so it can be shown again.
 */
package lt.zalvanor.app.views.answers

import android.content.Context
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import lt.zalvanor.app.R
import lt.zalvanor.app.database.models.objects.Answer
import lt.zalvanor.app.views.QuizQuestion

class AnswerDropdown(context: Context) : LinearLayout(context) {
    private var spinner: Spinner? = null
    private var editText : EditText? = null

    private var answerListener: QuizQuestion.AnswerListener? = null
    /**
     * Count of entries including the added "other" item; 0 until setData runs.
     */
    private var answersSize : Int = 0

    private var freeText : String? = null

    init {
        inflate(context, R.layout.answer_dropdown, this)

        this.spinner = findViewById(R.id.spinner)
        this.editText = findViewById(R.id.editText)
    }

    fun setAnswerListener(answerListener: QuizQuestion.AnswerListener?) {
        this.answerListener = answerListener
    }

    fun setSelection(answer: Answer?, hasFreeTextAnswer : Boolean, editTextText: String?) {
        // Stored so that a later pick of "other" shows this text even before anything is typed.
        this.freeText = editTextText

        if (editTextText != null) {
            editText?.setText(editTextText)
        }else {
            editText?.setText("")
        }

        // An answerIndex of -1 means no choice, so the spinner keeps its current selection.
        // Example: 3 choices plus "other" give answersSize 4, and index 3 shows the field.
        if (answer != null && answer.answerIndex != -1) {
            if (hasFreeTextAnswer && answer.answerIndex == answersSize-1) {
                editText?.visibility = View.VISIBLE
            } else {
                editText?.visibility = View.GONE
            }

            spinner?.setSelection(answer.answerIndex)
        }
    }

    fun onTextChangeListener(listener : TextWatcher) {
        this.editText?.addTextChangedListener(listener)
    }

    fun setData(tempAnswers : ArrayList<String>, hasFreeTextAnswer : Boolean) {
        // Copied so that appending "other" leaves the caller's list unchanged.
        val answers = ArrayList(tempAnswers)

        if (hasFreeTextAnswer) {
            answers.add(this.resources.getString(R.string.other))
        }

        this.answersSize = answers.size

        // Create an ArrayAdapter using the string array and a default spinner layout
        val arrayAdapter = ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, answers)

        // Specify the layout to use when the list of choices appears
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)

        // Apply the adapter to the spinner
        spinner?.adapter = arrayAdapter

        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The last position is "other" only when hasFreeTextAnswer is true; with 2 choices
                // plus "other", that is position 2.
                if (hasFreeTextAnswer && position == answers.size-1) {
                    editText?.visibility = View.VISIBLE
                    editText?.setText(freeText)

                    val answer = Answer()
                    answer.answerIndex = position
                    // A null or empty freeText marks the "other" answer as not answered, though
                    // its index is still sent.
                    answer.answered = !freeText.isNullOrEmpty()
                    answer.text = freeText

                    answerListener?.onAnswer(answer)
                } else {
                    // Keeps what was typed for "other", so picking it again shows that text.
                    freeText = editText?.text?.toString()
                    editText?.visibility = View.GONE

                    val answer = Answer()
                    answer.answerIndex = position
                    answer.answered = true
                    // selectedMultipleText is keyed by spinner position and holds the chosen
                    // label.
                    answer.selectedMultipleText[position] = answers[position]
                    answerListener?.onAnswer(answer)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }
}
