/*
 * Builds a table of checkboxes in which each answer text gets a row and each matrix label gets a
 * column, so a row may have several columns ticked. setData adds a header row and one row per
 * answer, and tags every checkbox with its row and column. It wires each checkbox to report
 * changes through the select listener. setSelections later finds boxes by those tags to restore a
 * saved answer, so it only works after setData has run.
 */
package lt.zalvanor.app.views.answers

import android.content.Context
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import java.util.ArrayList

import lt.zalvanor.app.R
import lt.zalvanor.app.database.models.objects.Answer
import lt.zalvanor.app.utils.UtilFunctions
import lt.zalvanor.app.views.QuizQuestion

class AnswerMatrixMultiple: LinearLayout {

    private var answerListener: QuizQuestion.AnswerListener? = null
    private var selectListener: SelectListener? = null
    /**
     * Container from the inflated layout that receives the header and answer rows; if it is null,
     * setData builds rows but attaches none.
     */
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
     * Restores a saved answer whose map goes from row index to the list of ticked column indices;
     * for example, {1: [0, 2]} ticks the boxes tagged checkBox1-0 and checkBox1-2. Checking a box
     * fires its change listener, so a select listener set beforehand hears each restored tick as
     * onSelected(..., true). A null answer changes nothing.
     */
    fun setSelections(answer: Answer?) {
        if (answer != null) {
            for (rowIndex in answer.selectedMultipleIndexMultiple.keys) {
                val selection: ArrayList<Int> = answer.selectedMultipleIndexMultiple.get(rowIndex)!!
                for (colIndex in selection) {
                    val checkBox: CheckBox = findViewWithTag("checkBox$rowIndex-$colIndex")
                    checkBox.isChecked = true
                }
            }
        }
    }

    fun setData(answers: ArrayList<String>, matrix: ArrayList<String>) {

        //header
        val headerRow = TableRow(context)
        headerRow.background = ContextCompat.getDrawable(context, R.drawable.bottom_line)
        // Empty first cell so the column labels sit above the checkbox columns rather than above
        // the answer-text column.
        val blank = LinearLayout(context)
        headerRow.addView(blank)
        for (column in matrix) {
            val textView = TextView(context)
            textView.setTextColor(ContextCompat.getColor(context, R.color.colorMenuText))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f)
            textView.typeface = ResourcesCompat.getFont(context, R.font.open_sans)
            textView.text = column
            textView.setPadding(UtilFunctions.toPx(8), UtilFunctions.toPx(8), UtilFunctions.toPx(8), UtilFunctions.toPx(8))
            headerRow.addView(textView)
        }
        tableLayout?.addView(headerRow)

        //column rows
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
            // Caps the answer label width so long texts wrap and the label column stays narrow.
            textView.maxWidth = UtilFunctions.toPx(100)
            textView.text = answers.get(rowIndex)
            textView.setPadding(UtilFunctions.toPx(8), UtilFunctions.toPx(8), UtilFunctions.toPx(8), UtilFunctions.toPx(8))
            row.addView(textView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            for (columnIndex in matrix.indices) {
                val checkBox = CheckBox(ContextThemeWrapper(context, R.style.checkBoxStyle))
                // The tag encodes the cell coordinates; for example, row 2, column 0 gives
                // checkBox2-0. setSelections builds the same string to find the box.
                checkBox.tag = "checkBox$rowIndex-$columnIndex"
                // Reports both ticking and clearing with the cell's indices and texts; rowIndex
                // and columnIndex are loop values, so each lambda keeps its own cell.
                checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (selectListener != null) {
                        selectListener!!.onSelected(rowIndex, answers.get(rowIndex), columnIndex, matrix.get(columnIndex), isChecked)
                    }
                }
                // Each checkbox sits in its own centred wrapper so it is centred within its table
                // cell.
                val linearLayout = LinearLayout(context)
                linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                params.gravity = Gravity.CENTER
                linearLayout.gravity = Gravity.CENTER
                linearLayout.addView(checkBox)
                row.addView(linearLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            tableLayout?.addView(row)
        }
    }

    interface SelectListener {
        /**
         * Called for every change of a cell's state; checked tells whether the box was ticked or
         * cleared.
         */
        fun onSelected(answerIndex: Int, answerText: String, matrixIndex: Int, matrixText: String, checked: Boolean)
    }
}
