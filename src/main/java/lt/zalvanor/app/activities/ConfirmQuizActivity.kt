/*
 * Shows a read-only summary of a completed quiz and uploads it as one Firestore document when the
 * user taps the send button. onCreate decodes the answers passed in the launching intent as JSON
 * and walks the questions in order. For each answered question it adds a title-plus-answer block
 * to the screen and records a plain map entry keyed by that question's id. The branch for each
 * answer type decides both how the answer is drawn and which field names it is saved under.
 * sendSurvey runs only from the click listener and posts the map built in onCreate; on success it
 * returns RESULT_OK and closes, and on failure it offers a retry with the same data.
 */
package lt.zalvanor.app.activities

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import lt.zalvanor.app.R
import lt.zalvanor.app.database.models.objects.Answer
import lt.zalvanor.app.utils.Constants
import lt.zalvanor.app.utils.UtilFunctions
import lt.zalvanor.app.views.CustomActionBar

/**
 * Reads the extras quizTitle, quizId, answers (JSON text), questions (a count), questionsTitles
 * and questionIds from the intent that starts it.
 */
class ConfirmQuizActivity: AppCompatActivity() {

    /**
     * Decoded answers keyed by 1-based question number; stays null when the answers extra is
     * absent, and then no question blocks are shown.
     */
    private var answers: HashMap<Int, Answer>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_quiz)
        // On M and later the theme-aware ContextCompat lookup is used, on Lollipop the older
        // Resources.getColor, and below Lollipop the status bar colour is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.colorPrimary)
        }

        val layout = findViewById<LinearLayout>(R.id.container)
        val bar = findViewById<CustomActionBar>(R.id.customActionBar)
        bar?.setOnBackPressListener(View.OnClickListener { finish() })
        val quizTitle = intent.extras?.getString("quizTitle")
        val quizId = intent.extras?.getString("quizId")
        findViewById<TextView>(R.id.quizTitle)?.text = quizTitle
        val answersJson = intent.extras?.getString("answers")
        // A TypeToken is needed because generic types are erased at runtime; it lets Gson build
        // Int keys from the JSON object's string keys and Answer values.
        val type = object : TypeToken<HashMap<Int, Answer>>() {
        }.type

        // Gson returns null for null input, so a missing answers extra leaves the field null
        // rather than throwing.
        answers = Gson().fromJson(answersJson, type)

        // Null only when the intent has no extras at all; in that case the whole loop is skipped
        // and the answers map is sent empty.
        val questionCount = intent.extras?.getInt("questions")

        val questionsTitles = intent.extras?.getStringArrayList("questionsTitles")
        val questionIds = intent.extras?.getStringArrayList("questionIds")

        // Shape of the uploaded document: the date and a map of question id to that question's
        // answer map.
        val surveyData = HashMap<String, Any?>() // add date and answers
        val answersMap = HashMap<String, Any?>()

        // Taken once here, so every retry of the upload sends the same timestamp.
        surveyData["date"] = Timestamp.now()

        if (questionCount != null) {
            // j is a 0-based index into the title and id lists, while answers uses 1-based keys;
            // for j = 0 the code reads answers[1], questionsTitles[0] and questionIds[0].
            for (j in 0 until questionCount) {

                val answerData = answers?.get(j + 1)

                // Unanswered questions get no block on screen and no entry in answersMap.
                if (answerData != null) {

                    val answer = HashMap<String, Any?>()

                    // Vertical container for one question block, holding the title and then the
                    // answer view.
                    val linearLayout = linearLayout()

                    val textView = TextView(this)
                    val layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                    // Title style is 16sp semibold with a 10dp gap below; answer text uses the
                    // smaller 12sp style from setTextStyle.
                    layoutParams.bottomMargin = UtilFunctions.toPx(10)
                    textView.layoutParams = layoutParams
                    textView.typeface =
                        ResourcesCompat.getFont(this, R.font.open_sans_semibold)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    textView.setTextColor(ContextCompat.getColor(this, R.color.colorMenuText))

                    // Placeholder that stays an empty View, with an empty answer map, when
                    // answerType matches none of the branches below.
                    var secondView: View = View(this)

                    val questionTitle = questionsTitles?.get(j)

                    textView.text = getString(R.string.questionNumber, j + 1, questionTitle)

                    when (answerData.answerType) {
                        // A non-empty free text takes precedence and is stored as answerText;
                        // otherwise the selected option is shown and its key is stored as
                        // answerIndex.
                        Constants.ANSWER_TYPE_CHOOSE_SINGLE_OPTION -> {
                            secondView = TextView(this)
                            if (!answerData.text.isNullOrEmpty()) {
                                (secondView as TextView).text = answerData.text
                                answer["answerText"] = answerData.text.toString()
                            } else {
                                // With more than one key, each pass overwrites the view text and
                                // answerIndex, so both end up with the last key iterated.
                                for (m in answerData.selectedMultipleText.keys) {
                                    (secondView as TextView).text = answerData.selectedMultipleText[m]
                                    answer["answerIndex"] = m
                                }
                            }
                            setTextStyle(secondView as TextView)
                        }
                        // Shows one line per selected option and stores the selected keys as a
                        // list under answerIndexes.
                        Constants.ANSWER_TYPE_CHOOSE_MULTI_OPTION -> {
                            secondView = linearLayout()
                            val indexes = ArrayList<Int>()
                            for (m in answerData.selectedMultipleText.keys) {
                                val text = answerData.selectedMultipleText[m]
                                indexes.add(m)
                                val tView = TextView(this)
                                tView.text = text
                                setTextStyle(tView)
                                (secondView as LinearLayout).addView(tView)
                            }
                            answer["answerIndexes"] = indexes
                        }
                        // Each matrix row shows the row label in bold with a 16dp top margin, then
                        // the chosen column text below it.
                        Constants.ANSWER_TYPE_MATRIX ->{
                            secondView = linearLayout()
                            val indexes = HashMap<String, Any?>()
                            // Rows are driven by selectedMultipleIndex keys; the label, the chosen
                            // text and the saved index are looked up under the same key in three
                            // separate maps.
                            for (matrixType in answerData.selectedMultipleIndex.keys) {
                                val matrixRow = linearLayout()
                                val optionText = answerData.selectedMultipleText[matrixType]
                                val optionTextView = TextView(this)
                                setTextStyle(optionTextView)
                                val secondLayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                                secondLayoutParams.topMargin = UtilFunctions.toPx(16)
                                optionTextView.text = optionText
                                optionTextView.typeface = Typeface.DEFAULT_BOLD
                                optionTextView.layoutParams = secondLayoutParams
                                matrixRow.addView(optionTextView)


                                val selectedOptionText = answerData.selectedMultipleOption[matrixType]
                                val selectedOptionTextView = TextView(this)
                                setTextStyle(selectedOptionTextView)
                                val selectedTextParams =  LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                                selectedOptionTextView.text = selectedOptionText
                                selectedOptionTextView.layoutParams = selectedTextParams

                                matrixRow.addView(selectedOptionTextView)

                                (secondView as LinearLayout).addView(matrixRow)
                                // Keys are turned into strings because Firestore map fields take
                                // string keys; the !! throws if the index is null for a key being
                                // iterated.
                                indexes[matrixType.toString()] = answerData.selectedMultipleIndex[matrixType]!!
                            }
                            answer["answerMatrix"] = indexes
                        }
                        // The selected option string is parsed as a rank, and the rows are
                        // regrouped by that rank for display.
                        Constants.ANSWER_TYPE_MATRIX_RATE -> {
                            secondView = linearLayout()
                            val texts = HashMap<Int, String>()
                            val indexes = HashMap<String, Any?>()

                            for (m in answerData.selectedMultipleIndex.keys) {
                                // Both parseInt and the !! throw if an option is missing or not
                                // numeric; two rows with the same rank keep only the later text.
                                texts[Integer.parseInt(answerData.selectedMultipleOption[m]!!)] = answerData.selectedMultipleText[m]!!
                                indexes[m.toString()] = Integer.parseInt(answerData.selectedMultipleOption[m]!!)
                            }
                            for (m in texts.keys) {
                                val tView = TextView(this)
                                setTextStyle(tView)
                                val paramsText = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                                // Shown as rank then text, e.g. rank 2 for "Price" gives "2.
                                // Price".
                                val textToInsert =  "$m. ${texts[m]}"
                                tView.text = textToInsert
                                tView.layoutParams = paramsText
                                (secondView as LinearLayout).addView(tView)
                            }
                            // Saved as row key to parsed rank, not rank to text, so the stored
                            // form does not depend on the display grouping.
                            answer["answerMatrix"] = indexes
                        }
                        Constants.ANSWER_TYPE_STARS -> {
                            secondView = TextView(this)
                            // Throws when a star answer has no rating; a rating of 4.5 displays as
                            // "4.5/5.0".
                            val rate = answerData.rating!!
                            answer["rating"] = rate
                            (secondView as TextView).text = StringBuilder().apply {
                                append(rate.toString())
                                append("/5.0")
                            }
                            setTextStyle(secondView as TextView)
                        }
                        Constants.ANSWER_TYPE_FREE_TEXT_SINGLE_LINE, Constants.ANSWER_TYPE_FREE_TEXT_MULTI_LINE -> {
                            secondView = TextView(this)
                            // Only a null check here, so an empty string is still shown and saved
                            // as answerText.
                            if (answerData.text != null) {
                                (secondView as TextView).text = answerData.text
                                answer["answerText"] = answerData.text.toString()
                            }
                            setTextStyle(secondView as TextView)
                        }
                        Constants.ANSWER_TYPE_MATRIX_STARS -> {
                            secondView = linearLayout()
                            val indexes = HashMap<String, Any?>()
                            // One line per rated row, e.g. "Speed - 4.0/5.0"; the float value is
                            // saved unchanged under the row's string key.
                            for (n in answerData.selectedMultipleText.keys) {
                                val dView = TextView(this)
                                setTextStyle(dView)
                                dView.text = StringBuilder().apply {
                                    append(answerData.selectedMultipleText[n])
                                    append(" - ")
                                    append(answerData.selectedMultipleFloat[n]!!.toFloat())
                                    append("/5.0")
                                }
                                (secondView as LinearLayout).addView(dView)
                                indexes[n.toString()] = answerData.selectedMultipleFloat[n]!!
                            }
                            answer["answerMatrix"] = indexes
                        }
                        Constants.ANSWER_TYPE_PERCENTAGE -> {
                            secondView = TextView(this)
                            // Throws when percentage is null; the value's toString is followed by
                            // "%", so 70 displays as "70%".
                            val percent = answerData.percentage!!
                            answer["percentage"] = percent
                            (secondView as TextView).text = StringBuilder().apply {
                                append(percent.toString())
                                append("%")
                            }
                            setTextStyle(secondView as TextView)
                        }
                        // Like the single-choice matrix, but each row can hold several chosen
                        // values, which are listed in a nested vertical layout below the bold row
                        // label.
                        Constants.ANSWER_TYPE_MATRIX_MULTIPLE -> {
                            secondView = linearLayout()
                            val indexes = HashMap<String, Any?>()
                            // Rows come from selectedMultipleOptionMultiple, while the saved
                            // values come from selectedMultipleIndexMultiple.
                            for (matrixType in answerData.selectedMultipleOptionMultiple.keys) {
                                val matrixRow = linearLayout()
                                val optionText = answerData.selectedMultipleText[matrixType]
                                val optionTextView = TextView(this)
                                setTextStyle(optionTextView)
                                val secondLayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                                secondLayoutParams.topMargin = UtilFunctions.toPx(16)
                                optionTextView.text = optionText
                                optionTextView.typeface = Typeface.DEFAULT_BOLD
                                optionTextView.layoutParams = secondLayoutParams
                                matrixRow.addView(optionTextView)

                                val selectedOptions = answerData.selectedMultipleOptionMultiple[matrixType]!!

                                val optionValuesLayout =  linearLayout()

                                selectedOptions.forEach {
                                    val selectedOptionTextView = TextView(this)
                                    selectedOptionTextView.text = it
                                    setTextStyle(selectedOptionTextView)
                                    optionValuesLayout.addView(selectedOptionTextView)
                                }

                                matrixRow.addView(optionValuesLayout)

                                (secondView as LinearLayout).addView(matrixRow)
                                // selectedMultipleIndexMultiple must hold a list for every row in
                                // selectedMultipleOptionMultiple, or the !! throws.
                                indexes[matrixType.toString()] = answerData.selectedMultipleIndexMultiple[matrixType]!!
                            }
                            answer["answerMatrix"] = indexes
                        }
                    }


                    val layoutParams2 = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

                    // A 40dp top margin separates consecutive question blocks.
                    layoutParams2.topMargin = UtilFunctions.toPx(40)

                    linearLayout.addView(textView)

                    linearLayout.addView(secondView)

                    linearLayout.layoutParams = layoutParams2

                    layout.addView(linearLayout)

                    // Throws if questionIds is missing; a repeated id would overwrite the earlier
                    // entry in the map.
                    answersMap[questionIds?.get(j)!!] = answer
                }
            }
        }

        surveyData["answers"] = answersMap

        // The map is complete once the loop ends; each tap sends it again as a new result
        // document, and the !! throws if the quizId extra was missing.
        findViewById<RelativeLayout>(R.id.sendFeedback).setOnClickListener {
            sendSurvey(surveyData, quizId!!)
        }

    }

    /**
     * Shows the progress overlay until Firestore reports back. Each call adds a document with a
     * generated id, so a retry after a failed write does not overwrite anything.
     */
    private fun sendSurvey(surveyData: HashMap<String, Any?>, quizId: String) {
        val progressLayout = findViewById<RelativeLayout>(R.id.progress)
        progressLayout.visibility = View.VISIBLE
        Firebase.firestore.collection(Constants.SURVEY_DATABASE).document(quizId).collection("results").add(surveyData).addOnSuccessListener {
            progressLayout.visibility = View.GONE
            // Signals to the caller that the survey was stored before this screen closes.
            setResult(RESULT_OK)
            finish()
        }.addOnFailureListener {
            progressLayout.visibility = View.GONE
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.survey_error_title)
            builder.setMessage(R.string.survey_error_message)
            // Not cancelable, so the user must choose retry or close.
            builder.setCancelable(false)
            // Retry calls this method again with the same map and quiz id, which shows the overlay
            // again and can reopen this dialog if it fails again.
            builder.setNegativeButton(R.string.retry) { _, _ ->
                sendSurvey(surveyData, quizId)
            }
            // Close only dismisses the dialog; the activity stays open, so the send button can be
            // tapped again.
            builder.setPositiveButton(R.string.close) { _, _ ->
            }

            val alertDialog = builder.create()
            alertDialog.show()

        }
    }

    /**
     * Shared 12sp regular style for answer text; callers such as the matrix branches may then
     * override the typeface, e.g. with bold for row labels.
     */
    private fun setTextStyle(textView: TextView) {
        textView.typeface = ResourcesCompat.getFont(this, R.font.open_sans)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorMenuText))
    }

    /**
     * Builds a vertical wrap-content layout; it is used for question blocks, multi-line answers
     * and matrix rows.
     */
    private fun linearLayout(): LinearLayout {
        val secondLayout = LinearLayout(this)
        secondLayout.orientation = LinearLayout.VERTICAL
        secondLayout.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        return secondLayout
    }

    override fun onPause() {
        super.onPause()
        // Zero resource ids turn off the transition animation when leaving this screen.
        overridePendingTransition(0, 0)
    }

}
