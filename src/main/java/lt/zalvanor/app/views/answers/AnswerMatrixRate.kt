/*
 * Builds a square grid of radio buttons for ranking answers: each answer text has a row, and the
 * columns are the ranks 1 to n, where n is the number of answers. A click on a cell clears the
 * other cells in its row and in its column, so each answer holds at most one rank and each rank
 * belongs to at most one answer. The select listener hears about the new choice and about any
 * cleared column cell. setData must run before setSelections, which finds buttons by the tags
 * setData assigns.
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

import java.util.ArrayList

import lt.zalvanor.app.R
import lt.zalvanor.app.database.models.objects.Answer
import lt.zalvanor.app.utils.UtilFunctions
import lt.zalvanor.app.views.QuizQuestion

class AnswerMatrixRate: LinearLayout {

    private var answerListener: QuizQuestion.AnswerListener? = null
    private var selectListener: SelectListener? = null
    private var tableLayout: LinearLayout? = null

    constructor(context: Context): super(context)

    init {
        inflate(context, R.layout.answer_matrix, this)
        tableLayout = findViewById(R.id.tableLayout)
    }

    fun setAnswerListener(answerListener: QuizQuestion.AnswerListener?) {
        this.answerListener = answerListener
    }

    fun setSelectListener(selectListener: SelectListener) {
        this.selectListener = selectListener
    }

    /**
     * Restores saved ranks from a map of row index to zero-based column index; for example, {0: 2}
     * checks radioButton0-2. Only isChecked is set, and the buttons react to clicks rather than
     * state changes, so nothing here calls the listener or clears rows and columns.
     */
    fun setSelections(answer: Answer?) {
        if (answer != null) {
            for(index in answer.selectedMultipleIndex.keys) {
                val rating = answer.selectedMultipleIndex.get(index)
                val radioButton:RadioButton = findViewWithTag("radioButton$index-$rating")
                radioButton.isChecked = true
            }
        }
    }

    fun setData(answers: ArrayList<String>) {

        //header
        val headerRow = TableRow(context)
        headerRow.gravity = Gravity.CENTER
        headerRow.background = ContextCompat.getDrawable(context, R.drawable.bottom_line)
        val blank = LinearLayout(context)
        headerRow.addView(blank)
        // One header label per answer, numbered from 1, so three answers give columns 1, 2 and 3.
        for (index in answers.indices) {
            val textView = TextView(context)
            textView.setTextColor(ContextCompat.getColor(context, R.color.colorMenuText))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f)
            textView.typeface = ResourcesCompat.getFont(context, R.font.open_sans)
            textView.text = "${index+1}"
            textView.setPadding(UtilFunctions.toPx(20), UtilFunctions.toPx(20), UtilFunctions.toPx(20), UtilFunctions.toPx(8))
            headerRow.addView(textView)
        }
        tableLayout?.addView(headerRow)

        //rows
        for (rowIndex in answers.indices) {
            val row = TableRow(context)
            row.background = ContextCompat.getDrawable(context, R.drawable.bottom_line)
            row.gravity = Gravity.CENTER
            val textView = TextView(context)
            textView.setTextColor(ContextCompat.getColor(context, R.color.colorMenuText))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f)
            textView.typeface = ResourcesCompat.getFont(context, R.font.open_sans)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER
            textView.layoutParams = params
            textView.maxWidth = UtilFunctions.toPx(100)
            textView.text = answers.get(rowIndex)
            textView.setPadding(UtilFunctions.toPx(8), UtilFunctions.toPx(8), UtilFunctions.toPx(8), UtilFunctions.toPx(8))
            row.addView(textView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // The grid has as many columns as rows, one per possible rank.
            for (columnIndex in answers.indices) {
                // The buttons are not in a RadioGroup, so the click listener below keeps one
                // selection per row and column by finding cells through their tags.
                val radioButton = RadioButton(ContextThemeWrapper(context, R.style.checkBoxStyle))
                radioButton.tag = "radioButton$rowIndex-$columnIndex"
                // The clicked button is already checked when this runs. Example with three answers
                // and a click on row 1, column 2: the loop unchecks radioButton1-0 and
                // radioButton1-1. If radioButton0-2 or radioButton2-2 is checked, it is unchecked
                // and onDeselected is sent for it. Then onSelected(1, text, 2, "3") is sent.
                radioButton.setOnClickListener {
                    // keep a single selection per row and per column
                    for(index in answers.indices) {
                        // Cells in the same row are cleared without an onDeselected call, so the
                        // listener learns of the row's new column only through onSelected.
                        if (index != columnIndex) {
                            val radiobutton: RadioButton = findViewWithTag("radioButton$rowIndex-$index")
                            radiobutton.isChecked = false
                        }
                        // A checked cell in the same column held this rank for another answer, so
                        // it is cleared and reported, letting the listener drop that answer's
                        // rank.
                        if (index != rowIndex) {
                            val radiobutton: RadioButton = findViewWithTag("radioButton$index-$columnIndex")
                            if (radiobutton.isChecked) {
                                radiobutton.isChecked = false
                                selectListener?.onDeselected(index, columnIndex)
                            }
                        }
                    }
                    // The matrix text is the one-based rank shown in the header; for example,
                    // column 0 is sent as "1".
                    selectListener?.onSelected(rowIndex, answers.get(rowIndex), columnIndex, "${columnIndex+1}")
                }
                val linearLayout = LinearLayout(context)
                linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                params.gravity = Gravity.CENTER
                linearLayout.gravity = Gravity.CENTER
                linearLayout.addView(radioButton)
                row.addView(linearLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            tableLayout?.addView(row)
        }
    }

    interface SelectListener {
        fun onSelected(answerIndex: Int, answerText: String, matrixIndex: Int, matrixText: String)
        /**
         * Sent only when a click takes a rank away from another answer in the same column.
         */
        fun onDeselected(answerIndex: Int, matrixIndex: Int)
    }
}
