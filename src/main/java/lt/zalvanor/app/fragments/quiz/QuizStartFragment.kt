/*
 * Shows the intro screen for the active quiz: its title, question count and, when present, its
 * description, all read from a Room database opened in onCreate and closed in onDestroy. The count
 * comes from decoding the quiz's JSON question list. Tapping the start area asks MainActivity to
 * start the quiz fragment, and this fragment keeps no answers or progress of its own.
 */
package lt.zalvanor.app.fragments.quiz

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.room.Room
import com.google.gson.Gson
import lt.zalvanor.app.R
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.database.AppDatabase
import lt.zalvanor.app.database.models.objects.Question
import lt.zalvanor.app.utils.Constants

class QuizStartFragment : Fragment() {

    var database: AppDatabase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        database = context?.let {
            // Main-thread queries are allowed so findActive can run directly in onCreateView; a
            // null context leaves database null.
            Room.databaseBuilder(it, AppDatabase::class.java, Constants.DATABASE).allowMainThreadQueries().build()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        database?.close()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_quiz, container, false)

        val quiz = database?.quiz()?.findActive()
        val quizTitle = view.findViewById<TextView>(R.id.quizTitle)
        quizTitle.text = quiz?.title
        val questions: ArrayList<Question> = Gson().fromJson(quiz?.questions, QuizStartTypeToken().type)
        // The list is decoded only to count it, and the count fills the format argument of the
        // questions string resource.
        view.findViewById<TextView>(R.id.questionsCountTextView).text = getString(R.string.questions, questions.size)

        // A null or empty description leaves the description view at the visibility its layout
        // gives it.
        if ((quiz?.description ?: "").isNotEmpty()) {
            view.findViewById<TextView>(R.id.description).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.description).text = quiz?.description
        }

        view.findViewById<LinearLayout>(R.id.startQuiz).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                (activity as MainActivity).startQuizFragment()
            }
        })

        return view
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            QuizStartFragment()
    }
}
