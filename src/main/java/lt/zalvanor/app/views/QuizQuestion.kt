/*
 * Builds the answer area for one quiz question and reports each change of the user's answer to a
 * listener. `setQuestion` resets the scroll position, fills in the title and note, and then adds
 * the answer views for the question's `answerType`. It fills those views from the answer stored
 * under the question number in `quizAnswers`. Every input handler takes the stored `Answer` for
 * that question, or a new one when none is stored. It updates that object and passes it to
 * `onAnswer`, and it never writes it back into `quizAnswers` itself. Child views get the listener
 * when they are built, so `setAnswerListener` and `setAnswers` must be called before
 * `setQuestion`.
 */
package lt.zalvanor.app.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import lt.zalvanor.app.R
import lt.zalvanor.app.database.models.objects.Answer
import lt.zalvanor.app.database.models.objects.Question
import lt.zalvanor.app.utils.Constants
import lt.zalvanor.app.views.answers.AnswerChooseMulti
import lt.zalvanor.app.views.answers.AnswerChooseSingle
import lt.zalvanor.app.views.answers.AnswerDropdown
import lt.zalvanor.app.views.answers.AnswerMatrix
import lt.zalvanor.app.views.answers.AnswerMatrixMultiple
import lt.zalvanor.app.views.answers.AnswerMatrixRate
import lt.zalvanor.app.views.answers.AnswerMatrixStars
import lt.zalvanor.app.views.answers.AnswerMultiLine
import lt.zalvanor.app.views.answers.AnswerPercentage
import lt.zalvanor.app.views.answers.AnswerSingleLine
import lt.zalvanor.app.views.answers.AnswerStars

/**
 * A compound view created from XML: the two-argument constructor takes the attribute set the
 * inflater provides.
 */
class QuizQuestion(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Read when each handler fires, so a later call to `setAnswerListener` reaches this class's
     * own handlers. Child answer views received the value at build time and keep it.
     */
    private var answerListener : AnswerListener? = null
    /**
     * Stored answers keyed by question number. The handlers look it up through this property when
     * they fire, so they see whatever map `setAnswers` last set.
     */
    private var quizAnswers : HashMap<Int, Answer> = HashMap()
    private var questionTitle : TextView? = null
    private var questionNote : TextView? = null
    private var scrollContainer : ScrollView? = null
    private var answersContainer : LinearLayout? = null

    /**
     * `onAnswer` has an empty default body, so implementers override only what they need.
     */
    interface AnswerListener {
        fun onAnswer (answer : Answer) {

        }
    }

    fun setAnswerListener(listener : AnswerListener) {
        this.answerListener = listener
    }

    /**
     * Inflates `quiz_question` into this layout and caches its four child views; every later use
     * goes through a safe call, so a missing id disables that part instead of crashing.
     */
    init {
        inflate(context, R.layout.quiz_question, this)
        questionTitle = findViewById(R.id.questionTitle)
        questionNote = findViewById(R.id.questionNote)
        scrollContainer = findViewById(R.id.scrollContainer)
        answersContainer = findViewById(R.id.answersContainer)
    }

    /**
     * Replaces the map reference instead of copying it, so in-place changes the handlers make to
     * stored `Answer` objects show up in the caller's map.
     */
    fun setAnswers (quizAnswers : HashMap<Int, Answer>) {
        this.quizAnswers = quizAnswers
    }

    /**
     * Rebuilds the whole answer area for `question`. `questionNumber` is both the number shown in
     * the title and the key used to read and reuse the stored answer.
     */
    fun setQuestion(question : Question, questionNumber : Int) {
        // Scrolls back to the top and clears old answer views, so a view reused for the next
        // question doesn't show leftover scroll or options.
        scrollContainer?.scrollTo(0, 0)
        answersContainer?.removeAllViews()
        // Formats the title through the `questionNumber` string resource, which takes the number
        // and the title as arguments.
        questionTitle?.text = context?.getString(R.string.questionNumber, questionNumber, question.title)
        // The note row is collapsed when the note is null or empty, so it takes no space.
        if (question.note.isNullOrEmpty()) { questionNote?.visibility = View.GONE }
        else {
            questionNote?.visibility = View.VISIBLE
            questionNote?.text = question.note
        }

        when (question.answerType) {
            Constants.ANSWER_TYPE_CHOOSE_SINGLE_OPTION -> {
                // Single choice is shown in one of two forms, a dropdown or one radio-style row
                // per option, chosen by `question.dropDown`.
                if (question.dropDown) {
                    val answerDropdown = AnswerDropdown(context)
                    answerDropdown.onTextChangeListener(object : TextWatcher {
                        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
                        override fun afterTextChanged(editable: Editable) {}
                        // Free text typed in the dropdown is stored in `text`. The question counts
                        // as answered only while that text is non-empty.
                        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                            var quizAnswer = Answer()
                            if (quizAnswers[questionNumber] != null) {
                                quizAnswer = quizAnswers[questionNumber]!!
                            }

                            quizAnswer.text = charSequence.toString()
                            quizAnswer.answered = !(charSequence == null || charSequence.isEmpty())
                            if (answerListener != null) { answerListener!!.onAnswer(quizAnswer) }
                        }
                    })
                    // The dropdown also gets the listener directly, so it can report selections it
                    // handles itself.
                    answerDropdown.setAnswerListener(answerListener)
                    answerDropdown.setData(question.answers, question.hasFreeTextAnswer)
                    // Restores the earlier choice and any free text from the stored answer, which
                    // may be null for a question not yet answered.
                    answerDropdown.setSelection(quizAnswers[questionNumber],question.hasFreeTextAnswer, quizAnswers[questionNumber]?.text)
                    answersContainer?.addView(answerDropdown)
                }
                else {
                    // `i` is the option's position and becomes its `answerIndex`, which the click
                    // handler later uses as both key and value in `selectedMultipleIndex`.
                    var i = 0
                    for (optionText in question.answers) {
                        answersContainer?.addView(formatSingleOptionLayout(
                            context,
                            questionNumber,
                            i,
                            optionText,
                            question.answers,
                            question.hasFreeTextAnswer
                        ))
                        i++
                    }
                    // The extra "other" option takes index `answers.size`, one past the last real
                    // option. For example, with 3 options it is index 3, which is the index the
                    // sibling-unchecking loop in `formatSingleOptionLayout` looks for.
                    if (question.hasFreeTextAnswer) {
                        answersContainer?.addView(
                            formatSingleOptionLayout(
                                context,
                                questionNumber,
                                question.answers.size,
                                resources.getString(R.string.other),
                                question.answers,
                                question.hasFreeTextAnswer,
                                true))
                    }
                }
            }
            // Multiple choice: one checkable row per option. `j` is the option index and the key
            // for that option in the stored answer's maps.
            Constants.ANSWER_TYPE_CHOOSE_MULTI_OPTION -> {
                var j = 0
                for (answerText in question.answers) {
                    val answerChooseMulti = AnswerChooseMulti(context)
                    answerChooseMulti.setAnswerListener(answerListener)
                    answerChooseMulti.setText(answerText)
                    if (quizAnswers[questionNumber] != null) {
                        // An option starts checked when the stored answer has an entry under its
                        // index in `selectedMultipleIndex`.
                        if (quizAnswers[questionNumber]?.selectedMultipleIndex?.get(j) != null) {
                            answerChooseMulti.setChecked(true)
                        }
                    }
                    // Captures the current `j` in a `val`, because `j` keeps changing after the
                    // handler is created.
                    val index = j
                    answerChooseMulti.onClickListener(object : AnswerChooseMulti.ClickListener {
                        override fun onClick(status: Boolean) {
                            var quizAnswer = Answer()
                            if (quizAnswers[questionNumber] != null) {
                                quizAnswer = quizAnswers[questionNumber]!!
                            }

                            // Checking an option adds index-to-index and index-to-text entries;
                            // unchecking removes both. For example, checking options 0 and 2 gives
                            // keys {0, 2}.
                            if (status) {
                                quizAnswer.selectedMultipleIndex[index] = index
                                quizAnswer.selectedMultipleText[index] = answerText
                            }
                            else {
                                quizAnswer.selectedMultipleIndex.remove(index)
                                quizAnswer.selectedMultipleText.remove(index)
                            }
                            // Answered while at least one option is checked.
                            quizAnswer.answered = quizAnswer.selectedMultipleIndex.keys.size > 0
                            if (answerListener != null) { answerListener!!.onAnswer(quizAnswer) }
                        }
                    })
                    answersContainer?.addView(answerChooseMulti)
                    j++
                }
            }
            // A stored percentage is restored. Otherwise a new answer with percentage 0, already
            // marked answered, is reported at once, so leaving the control untouched still counts
            // as an answer of 0.
            Constants.ANSWER_TYPE_PERCENTAGE -> {
                val answerPercentage = AnswerPercentage(context)
                answerPercentage.setAnswerListener(answerListener)
                if (quizAnswers[questionNumber] != null && quizAnswers[questionNumber]!!.percentage != null) {
                    answerPercentage.setPercentage(quizAnswers[questionNumber]!!.percentage!!)
                }
                else {
                    val defaultAnswer = Answer()
                    defaultAnswer.answered = true
                    defaultAnswer.percentage = 0
                    if (answerListener != null) { answerListener!!.onAnswer(defaultAnswer) }
                }
                answersContainer?.addView(answerPercentage)
            }
            // Works like the percentage case: a stored rating is restored, otherwise rating 0 is
            // reported as a complete answer.
            Constants.ANSWER_TYPE_STARS -> {
                val answerStars = AnswerStars(context)
                answerStars.setAnswerListener(answerListener)
                if (quizAnswers[questionNumber] != null && quizAnswers[questionNumber]!!.rating != null) {
                    answerStars.setRating(quizAnswers[questionNumber]!!.rating!!)
                }
                else {
                    val defaultAnswer = Answer()
                    defaultAnswer.answered = true
                    defaultAnswer.rating = 0f
                    if (answerListener != null) {
                        answerListener!!.onAnswer(defaultAnswer)
                    }
                }
                answersContainer?.addView(answerStars)
            }
            Constants.ANSWER_TYPE_MATRIX_STARS -> {
                val answerMatrixStars = AnswerMatrixStars(context)
                answerMatrixStars.setAnswerListener(answerListener)
                // Each row's rating is stored under the row index, along with the row text.
                answerMatrixStars.setSelectListener(object : AnswerMatrixStars.SelectListener {
                    override fun onSelected(
                        answerIndex: Int,
                        answerText: String,
                        rating: Float
                    ) {
                        var quizAnswer = Answer()
                        if (quizAnswers[questionNumber] != null) {
                            quizAnswer = quizAnswers[questionNumber]!!
                        }
                        quizAnswer.selectedMultipleFloat[answerIndex] = rating
                        quizAnswer.selectedMultipleText[answerIndex] = answerText
                        // Answered only once every row has a rating. For example, 4 rows with 3
                        // rated gives false.
                        quizAnswer.answered =
                            quizAnswer.selectedMultipleFloat.keys.size == question.answers.size
                        if (answerListener != null) {
                            answerListener!!.onAnswer(quizAnswer)
                        }
                    }
                })
                // With no stored answer, a full answer with rating 0 for every row is reported
                // before the view is filled. The rows then count as rated even if the user never
                // touches them.
                if (quizAnswers[questionNumber] == null) {
                    val quizAnswer = Answer()
                    var index = 0
                    for (answerText in question.answers) {
                        quizAnswer.selectedMultipleFloat[index] = 0f
                        quizAnswer.selectedMultipleText[index] = answerText
                        index++
                    }
                    quizAnswer.answered = true
                    if (answerListener != null) {
                        answerListener!!.onAnswer(quizAnswer)
                    }
                }
                answerMatrixStars.setData(question.answers)
                // Restores selections from the stored answer, which is still null here on a first
                // visit, because the default above is only reported and never stored by this
                // class.
                answerMatrixStars.setSelections(quizAnswers[questionNumber])
                answersContainer?.addView(answerMatrixStars)

            }
            Constants.ANSWER_TYPE_MATRIX -> {
                val answerMatrix = AnswerMatrix(context)
                answerMatrix.setAnswerListener(answerListener)
                // Single-select matrix: one column per row. The row index maps to the chosen
                // column index, the row text and the column text.
                answerMatrix.setSelectListener(object : AnswerMatrix.SelectListener {
                    override fun onSelected(answerIndex: Int, answerText : String, matrixIndex: Int, matrixText : String) {
                        var quizAnswer = Answer()
                        if (quizAnswers[questionNumber] != null) { quizAnswer = quizAnswers[questionNumber]!! }
                        quizAnswer.selectedMultipleIndex[answerIndex] = matrixIndex
                        quizAnswer.selectedMultipleText[answerIndex] = answerText
                        quizAnswer.selectedMultipleOption[answerIndex] = matrixText
                        // Answered when every row has a column chosen; choosing again for the same
                        // row overwrites its entries and doesn't change the count.
                        quizAnswer.answered = quizAnswer.selectedMultipleIndex.keys.size == question.answers.size
                        if (answerListener != null) { answerListener!!.onAnswer(quizAnswer) }
                    }
                })
                answerMatrix.setData(question.answers, question.matrix)
                answerMatrix.setSelections(quizAnswers[questionNumber])
                answersContainer?.addView(answerMatrix)

            }
            Constants.ANSWER_TYPE_MATRIX_MULTIPLE -> {
                val answerMatrixMultiple = AnswerMatrixMultiple(context)
                answerMatrixMultiple.setAnswerListener(answerListener)
                // Multi-select matrix: each row keeps a list of chosen column indices and a
                // parallel list of column texts.
                answerMatrixMultiple.setSelectListener(object : AnswerMatrixMultiple.SelectListener {
                    override fun onSelected(answerIndex: Int, answerText : String, matrixIndex: Int, matrixText : String, selected : Boolean) {
                        var quizAnswer = Answer()
                        if (quizAnswers[questionNumber] != null) { quizAnswer = quizAnswers[questionNumber]!! }

                        if (selected) {
                            // The two lists for a row are created together on its first selection,
                            // so both exist whenever the index list does.
                            if (quizAnswer.selectedMultipleIndexMultiple[answerIndex] == null) {
                                quizAnswer.selectedMultipleIndexMultiple[answerIndex] = ArrayList()
                                quizAnswer.selectedMultipleOptionMultiple[answerIndex] = ArrayList()
                            }
                            // The `contains` check keeps a repeat selection of the same column
                            // from being added twice.
                            if (!quizAnswer.selectedMultipleIndexMultiple[answerIndex]!!.contains(matrixIndex)) {
                                quizAnswer.selectedMultipleIndexMultiple[answerIndex]!!.add(matrixIndex)
                                quizAnswer.selectedMultipleText[answerIndex] = answerText
                                quizAnswer.selectedMultipleOptionMultiple[answerIndex]!!.add(matrixText)
                            }
                        }
                        else {
                            if (quizAnswer.selectedMultipleIndexMultiple[answerIndex] != null) {
                                if (quizAnswer.selectedMultipleIndexMultiple[answerIndex]!!.contains(matrixIndex)) {
                                    quizAnswer.selectedMultipleIndexMultiple[answerIndex]!!.remove(matrixIndex)
                                    quizAnswer.selectedMultipleOptionMultiple[answerIndex]!!.remove(matrixText)
                                    // When a row's last column is cleared, all of that row's
                                    // entries are dropped. Its key then no longer counts toward
                                    // the completeness check below.
                                    if (quizAnswer.selectedMultipleIndexMultiple[answerIndex]!!.size == 0) {
                                        quizAnswer.selectedMultipleIndexMultiple.remove(answerIndex)
                                        quizAnswer.selectedMultipleText.remove(answerIndex)
                                        quizAnswer.selectedMultipleOptionMultiple.remove(answerIndex)
                                    }
                                }
                            }
                        }

                        // Answered only when every row has at least one column chosen.
                        quizAnswer.answered = quizAnswer.selectedMultipleIndexMultiple.keys.size == question.answers.size
                        if (answerListener != null) { answerListener!!.onAnswer(quizAnswer) }
                    }
                })
                answerMatrixMultiple.setData(question.answers, question.matrix)
                answerMatrixMultiple.setSelections(quizAnswers[questionNumber])
                answersContainer?.addView(answerMatrixMultiple)

            }
            Constants.ANSWER_TYPE_FREE_TEXT_SINGLE_LINE -> {
                val answerSingleLine = AnswerSingleLine(context)
                // Restores earlier text only when some is stored. The line views report edits
                // through the listener they get next.
                if (quizAnswers[questionNumber]?.text != null) {
                    answerSingleLine.setText(quizAnswers[questionNumber]?.text!!)
                }
                answerSingleLine.setAnswerListener(answerListener)
                answersContainer?.addView(answerSingleLine)

            }
            Constants.ANSWER_TYPE_FREE_TEXT_MULTI_LINE -> {
                val answerMultiLine = AnswerMultiLine(context)
                if (quizAnswers[questionNumber]?.text != null) {
                    answerMultiLine.setText(quizAnswers[questionNumber]?.text!!)
                }
                answerMultiLine.setAnswerListener(answerListener)
                answersContainer?.addView(answerMultiLine)
            }
            Constants.ANSWER_TYPE_MATRIX_RATE -> {
                val answerMatrixRate = AnswerMatrixRate(context)
                answerMatrixRate.setAnswerListener(answerListener)
                // Rating matrix: unlike the plain matrix, a row can be cleared again.
                answerMatrixRate.setSelectListener(object : AnswerMatrixRate.SelectListener {
                    // Clearing a row removes all three of its entries, so the question goes back
                    // to unanswered until that row is chosen again.
                    override fun onDeselected(answerIndex: Int, matrixIndex: Int) {
                        var quizAnswer = Answer()
                        if (quizAnswers[questionNumber] != null) { quizAnswer = quizAnswers[questionNumber]!! }
                        quizAnswer.selectedMultipleIndex.remove(answerIndex)
                        quizAnswer.selectedMultipleText.remove(answerIndex)
                        quizAnswer.selectedMultipleOption.remove(answerIndex)
                        quizAnswer.answered = quizAnswer.selectedMultipleIndex.keys.size == question.answers.size
                        if (answerListener != null) { answerListener!!.onAnswer(quizAnswer) }
                    }

                    override fun onSelected(answerIndex: Int, answerText : String, matrixIndex: Int, matrixText : String) {
                        var quizAnswer = Answer()
                        if (quizAnswers[questionNumber] != null) { quizAnswer = quizAnswers[questionNumber]!! }
                        quizAnswer.selectedMultipleIndex[answerIndex] = matrixIndex
                        quizAnswer.selectedMultipleText[answerIndex] = answerText
                        quizAnswer.selectedMultipleOption[answerIndex] = matrixText
                        quizAnswer.answered = quizAnswer.selectedMultipleIndex.keys.size == question.answers.size
                        if (answerListener != null) { answerListener!!.onAnswer(quizAnswer) }
                    }
                })
                answerMatrixRate.setData(question.answers)
                answerMatrixRate.setSelections(quizAnswers[questionNumber])
                answersContainer?.addView(answerMatrixRate)

            }
        }
    }


    /**
     * Builds one single-choice row. `answerIndex` is the row's position, or `answers.size` for the
     * free-text "other" row. `answers` and `hasFreeTextAnswer` let the click handler find and
     * uncheck the sibling rows.
     */
    private fun formatSingleOptionLayout (
        context: Context,
        questionNumber: Int,
        answerIndex : Int,
        optionText : String,
        answers: ArrayList<String>,
        hasFreeTextAnswer: Boolean,
        isFreeTextAnswer : Boolean = false
    ) : View {
        val answerChooseSingle = AnswerChooseSingle(context)
        answerChooseSingle.setText(optionText)
        answerChooseSingle.setFreeTextAnswer(isFreeTextAnswer)
        // The last stored key holds the currently selected option
        var selectedIndex : Int? = quizAnswers[questionNumber]?.selectedMultipleIndex?.keys?.map { it }?.lastOrNull()
        // With no stored selection, -1 is used as the key. No option has that index, so the lookup
        // below gives null and the row starts unchecked.
        if (selectedIndex == null) { selectedIndex = -1 }
        val selectedValue : Int? = quizAnswers[questionNumber]?.selectedMultipleIndex?.get(selectedIndex)
        // For example, if the stored `selectedMultipleIndex` is {2=2}, only the row whose
        // `answerIndex` is 2 starts checked.
        val isSelected = if (selectedValue == null) { false } else { selectedValue == answerIndex }

        answerChooseSingle.setChecked(isSelected)
        val defaultText = quizAnswers[questionNumber]?.text
        // Only the free-text row shows the stored text; ordinary rows leave their field untouched.
        if (isFreeTextAnswer && defaultText != null) { answerChooseSingle.setEditTextText(defaultText) }

        answerChooseSingle.onTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {}
            // Typing replaces `text` and sets answered to whether the field is non-empty, without
            // changing which row is selected.
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                var quizAnswer = Answer()
                if (quizAnswers[questionNumber] != null) {
                    quizAnswer = quizAnswers[questionNumber]!!
                }

                quizAnswer.text = charSequence.toString()
                quizAnswer.answered = !(charSequence == null || charSequence.isEmpty())
                if (answerListener != null) { answerListener!!.onAnswer(quizAnswer) }
            }
        })

        answerChooseSingle.onClickListener(object : OnClickListener {
            // Selecting a row replaces the whole selection with this row alone, then unchecks the
            // others.
            override fun onClick(view: View) {
                var quizAnswer = Answer()
                if (quizAnswers[questionNumber] != null) {
                    quizAnswer = quizAnswers[questionNumber]!!
                    // On the free-text row, a selection counts as an answer only when its field
                    // already has text.
                    if (isFreeTextAnswer) { quizAnswer.answered = answerChooseSingle.getEditText().isNotEmpty() }
                    else { quizAnswer.answered = true }
                }
                else {
                    // With no stored answer, selecting an ordinary row answers the question at
                    // once; selecting the free-text row doesn't until text is typed.
                    quizAnswer.answered = !isFreeTextAnswer
                }

                // Clearing first leaves at most one key in the selection maps, which is the key
                // `formatSingleOptionLayout` reads back as the current choice.
                quizAnswer.selectedMultipleIndex.clear()
                quizAnswer.selectedMultipleText.clear()
                // Text is kept only for the free-text row; choosing an ordinary option sets it to
                // null.
                quizAnswer.text = if (isFreeTextAnswer) { answerChooseSingle.getEditText() } else { null }
                quizAnswer.selectedMultipleIndex[answerIndex] = answerIndex
                quizAnswer.selectedMultipleText[answerIndex] = optionText

                if (answerListener != null) { answerListener!!.onAnswer(quizAnswer) }
                // Uncheck every other option, including the free text one
                var optionIndex = 0
                // Sibling rows are found by the tag set on each row before it is returned. The
                // search starts from this layout, so every row built by `setQuestion` can be
                // reached.
                for (option in answers) {
                    if (optionIndex != answerIndex) {
                        val answerButton =
                            findViewWithTag<AnswerChooseSingle>("radioBox$optionIndex")
                        answerButton.setChecked(false)
                    }
                    optionIndex++
                }
                // The free-text row is not part of `answers`, so it is unchecked separately by its
                // own index. For example, with 3 options, clicking row 1 unchecks rows 0 and 2,
                // then row 3 when there is an "other" row.
                val freeTextIndex = answers.size
                if (hasFreeTextAnswer && freeTextIndex != answerIndex) {
                    val answerButton =
                        findViewWithTag<AnswerChooseSingle>("radioBox$freeTextIndex")
                    answerButton.setChecked(false)
                }
            }
        })
        // This tag is the name the click handlers above use to find this row.
        answerChooseSingle.tag = "radioBox$answerIndex"

        return answerChooseSingle
    }

}
