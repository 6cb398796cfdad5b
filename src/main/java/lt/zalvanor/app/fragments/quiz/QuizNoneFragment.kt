/*
 * Inflates the fragment_no_quiz layout and does nothing else: it takes no arguments, holds no
 * state and sets no listeners, so newInstance only constructs it.
 */
package lt.zalvanor.app.fragments.quiz

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import lt.zalvanor.app.R

class QuizNoneFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_no_quiz, container, false)
    }

    companion object {

        @JvmStatic
        fun newInstance() =
            QuizNoneFragment()
    }
}
