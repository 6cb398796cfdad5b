/*
 * Builds a grid in which each answer row holds one radio button per matrix column and only one
 * column can be picked per row. setData adds a header row of column labels, then one TableRow per
 * answer with its label and buttons, each tagged "radioButton<answer>-<column>". A click unchecks
 * the other buttons in that row by tag and reports the pick through SelectListener. setSelections
 * uses the same tag scheme to find and check buttons for saved picks.
 */
package lt.zalvanor.app.views.answers

import android.content.Context
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import lt.zalvanor.app.R
import lt.zalvanor.app.database.models.objects.Answer
import lt.zalvanor.app.utils.UtilFunctions
import lt.zalvanor.app.views.QuizQuestion

class AnswerMatrix(context: Context) : LinearLayout(context) {
    private var answerListener: QuizQuestion.AnswerListener? = null
    private var tableLayout: LinearLayout? = null
    private var selectListener : SelectListener? = null

    init {
        inflate(context, R.layout.answer_matrix, this)

        this.tableLayout = findViewById(R.id.tableLayout)
    }

    fun setAnswerListener(answerListener: QuizQuestion.AnswerListener?) {
        this.answerListener = answerListener
    }

    fun setSelectListener(selectListener: SelectListener) {
        this.selectListener = selectListener
    }

    /**
     * selectedMultipleIndex maps an answer row to its column. This throws if no button carries
     * that tag, so call this after setData with matching sizes. Setting isChecked directly does
     * not call selectListener.
     */
    fun setSelections(answer: Answer?) {
        if (answer != null) {
            for (key in answer.selectedMultipleIndex.keys) {
                val value = answer.selectedMultipleIndex[key]
                // Example: key 2 with value 1 checks the button tagged radioButton2-1, the second
                // column of the third answer row.
                findViewWithTag<RadioButton>("radioButton$key-$value").isChecked = true
            }
        }
    }

    interface SelectListener {
        fun onSelected(answerIndex : Int, answerText : String, matrixIndex : Int, matrixText : String)
    }

    fun setData(answers : ArrayList<String>, matrix : ArrayList<String>) {
        val topRow = TableRow(context)
        topRow.background = ContextCompat.getDrawable(context, R.drawable.bottom_line)
        // The empty first cell sits above the answer-label column, so the column labels line up
        // over their buttons.
        topRow.addView(LinearLayout(context))

        // One header cell per matrix entry, in list order, matching the matrixIndex used in the
        // button tags.
        for (matrixText in matrix) {
            val textView = TextView(context)
            textView.text = matrixText
            textView.setTextColor(ContextCompat.getColor(context, R.color.colorMenuText))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            textView.typeface = ResourcesCompat.getFont(context, R.font.open_sans)
            textView.setPadding(UtilFunctions.toPx(8), UtilFunctions.toPx(8), UtilFunctions.toPx(8), UtilFunctions.toPx(8))
            topRow.addView(textView)
        }

        tableLayout?.addView(topRow)


        // answerIndex is the list position and becomes the first number in each tag.
        for ((answerIndex, answerText) in answers.withIndex()) {

            val row = TableRow(context)
            row.setBackground(ContextCompat.getDrawable(context, R.drawable.bottom_line))
            row.gravity = Gravity.CENTER

            // set answer text
            val textView = TextView(context)
            textView.setTextColor(ContextCompat.getColor(context, R.color.colorMenuText))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            textView.typeface = ResourcesCompat.getFont(context, R.font.open_sans)
            val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER
            textView.layoutParams = layoutParams
            // Caps the answer label at UtilFunctions.toPx(100) so long text wraps rather than
            // widening the column.
            textView.maxWidth = UtilFunctions.toPx(100)

            textView.text = answerText

            textView.setPadding(UtilFunctions.toPx(8), UtilFunctions.toPx(8), UtilFunctions.toPx(8), UtilFunctions.toPx(8))

            row.addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

            for ((matrixIndex, matrixText) in matrix.withIndex()) {
                // These RadioButtons are not in a RadioGroup, so they do not uncheck each other;
                // the click handler does that by tag.
                val radioButton = RadioButton(ContextThemeWrapper(context, R.style.checkBoxStyle))
                // findViewWithTag returns the first match, so each tag must be unique within this
                // view.
                radioButton.tag = "radioButton$answerIndex-$matrixIndex"
                radioButton.setOnClickListener {
                    // Only one option may stay selected within an answer row
                    for ((index) in matrix.withIndex()) {
                        // The lookup spans the whole view, so each column index in matrix must
                        // have a button in this row.
                        if (index != matrixIndex) findViewWithTag<RadioButton>("radioButton$answerIndex-$index").isChecked = false
                    }

                    // A RadioButton click only checks and never unchecks, so the clicked button is
                    // checked by the time this runs.
                    selectListener?.onSelected(answerIndex, answerText, matrixIndex, matrixText)
                }

                // Each button sits in a centred wrapper so it lines up under its header cell.
                val radioButtonWrapper = LinearLayout(context)
                val wrapperLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.CENTER
                radioButtonWrapper.layoutParams = wrapperLayoutParams
                radioButtonWrapper.gravity = Gravity.CENTER
                radioButtonWrapper.addView(radioButton)

                row.addView(radioButtonWrapper, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            }

            tableLayout?.addView(row)
        }
    }
}
