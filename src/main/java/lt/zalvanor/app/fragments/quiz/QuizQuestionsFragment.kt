/*
 * Walks the user through the active quiz one question at a time and hands the collected answers to
 * a confirmation activity. The quiz comes from a Room database opened in onCreate and closed in
 * onDestroy, and its JSON question list is parsed in onCreateView. The QuizQuestion view reports
 * each answer through a listener that stores it by question number. The previous and next buttons
 * move a 1-based questionNumber, which indexes questions at questionNumber - 1 and drives the
 * progress bar. After the last answered question the answers go to ConfirmQuizActivity, and a
 * RESULT_OK reply marks the quiz completed and reopens the quiz screen.
 */
package lt.zalvanor.app.fragments.quiz

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.room.Room
import com.google.gson.Gson
import lt.zalvanor.app.R
import lt.zalvanor.app.activities.ConfirmQuizActivity
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.database.AppDatabase
import lt.zalvanor.app.database.models.objects.Answer
import lt.zalvanor.app.database.models.objects.Question
import lt.zalvanor.app.utils.Constants
import lt.zalvanor.app.utils.UtilFunctions
import lt.zalvanor.app.views.QuizQuestion

class QuizQuestionsFragment : Fragment() {
    /**
     * 1-based position of the shown question; it is also the key into quizAnswers and
     * answeredQuestions.
     */
    var questionNumber = 1
    private var questions: ArrayList<Question> = arrayListOf()
    /**
     * Answer per question number; an entry exists once the view has reported any answer for that
     * question, even one that is not counted as answered.
     */
    var quizAnswers: HashMap<Int, Answer> = hashMapOf()
    /**
     * Holds true only for question numbers whose latest answer is answered; other numbers are
     * absent rather than false.
     */
    var answeredQuestions: HashMap<Int, Boolean> = hashMapOf()

    var database: AppDatabase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        database = context?.let {
            // allowMainThreadQueries lets findActive and setCompleted run synchronously on the UI
            // thread below; a null context leaves database null, so every later query is skipped
            // by the safe calls.
            Room.databaseBuilder(it, AppDatabase::class.java, Constants.DATABASE).allowMainThreadQueries().build()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        database?.close()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_quiz_questions, container, false)

        val quiz = database?.quiz()?.findActive()
        // The active quiz stores its questions as a JSON string, decoded here into a list of
        // Question through the type token.
        questions = Gson().fromJson(quiz?.questions, QuizQuestionsTypeToken().type)

        val quizTitle = view.findViewById<TextView>(R.id.quizTitle)
        quizTitle.text = quiz?.title

        val quizContainer = view.findViewById<QuizQuestion>(R.id.quizContainer)
        val previousButton = view.findViewById<ImageButton>(R.id.previousQuestion)
        val nextButton = view.findViewById<ImageButton>(R.id.nextQuestion)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)

        quizContainer.setAnswerListener(object: QuizQuestion.AnswerListener {
            override fun onAnswer(answer: Answer) {
                quizAnswers[questionNumber] = answer
                // Copies the question's type onto the stored answer so each entry in the map sent
                // onward carries its own type; for example, the answer to question 2 gets
                // questions[1].answerType.
                quizAnswers[questionNumber]?.answerType = questions[questionNumber - 1].answerType
                if (answer.answered) {
                    answeredQuestions[questionNumber] = true
                } else {
                    answeredQuestions.remove(questionNumber)
                }
                // The whole map is pushed back to the view after every change, not just the new
                // answer.
                quizContainer.setAnswers(quizAnswers)
            }
        })


        // With max equal to the question count and progress equal to questionNumber, a
        // five-question quiz shows 3 of 5 on the third question.
        progressBar.max = questions.size
        progressBar.progress = 1

        previousButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                UtilFunctions.hideKeyboard(activity!!, context!!)
                // Does nothing on the first question.
                if (questionNumber > 1) {
                    questionNumber--
                    quizContainer.setQuestion(questions[questionNumber - 1], questionNumber)
                    progressBar.progress = questionNumber
                }
            }
        })

        nextButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // A missing answer only shows the hint; the next check then skips everything else.
                if (quizAnswers[questionNumber] == null) {
                    Toast.makeText(context, R.string.answer_question, Toast.LENGTH_SHORT).show()
                }

                if (quizAnswers[questionNumber] != null) {
                    UtilFunctions.hideKeyboard(activity!!, context!!)
                    if (quizAnswers[questionNumber]?.answered == true) {
                        // Reached on the last question: with 5 questions, questionNumber 5 meets 5
                        // >= 5, so the quiz goes to confirmation instead of advancing.
                        if (questionNumber >= questions.size) {
                            val intent = Intent(context, ConfirmQuizActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            intent.putExtra("quizTitle", quiz?.title)
                            intent.putExtra("quizId", quiz?.id)
                            // Gson writes map keys as strings, so the answers arrive as a JSON
                            // object keyed "1", "2" and so on by question number.
                            intent.putExtra("answers", Gson().toJson(quizAnswers))
                            intent.putExtra("questions", questions.size)
                            // Titles and ids are parallel lists in question order, so index i in
                            // both describes question i + 1.
                            val arrayTitles = ArrayList<String?>()
                            val arrayIds = ArrayList<String>()
                            for (question in questions) {
                                arrayTitles.add(question.title)
                                arrayIds.add(question.questionId)
                            }
                            intent.putExtra("questionsTitles", arrayTitles)
                            intent.putExtra("questionIds", arrayIds)
                            // Request code 123 must match the check in onActivityResult.
                            startActivityForResult(intent, 123)
                        } else {
                            questionNumber++
                            quizContainer.setQuestion(questions[questionNumber - 1], questionNumber)
                            progressBar.progress = questionNumber
                        }
                    } else {
                        Toast.makeText(context, R.string.answer_question, Toast.LENGTH_SHORT).show()
                    }
                    UtilFunctions.hideKeyboard(activity!!, context!!)
                }
            }
        })

        // Shows the question that questionNumber points at, the first one on a fresh fragment,
        // each time the view is built.
        quizContainer.setQuestion(questions[questionNumber - 1], questionNumber)
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result, such as the user backing out of confirmation, leaves the quiz active
        // and the current answers in place.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            // The quiz is marked completed first, then the host pops this screen and calls
            // openQuiz.
            database?.quiz()?.setCompleted()
            (activity as MainActivity).onBackPressed()
            (activity as MainActivity).openQuiz()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            QuizQuestionsFragment()
    }
}
