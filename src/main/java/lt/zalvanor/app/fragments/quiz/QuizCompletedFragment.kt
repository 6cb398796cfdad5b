/*
 * Shows the end-of-quiz screen: the title passed in through the arguments bundle goes into the
 * heading, and the tail of the opinion text becomes an underlined link that opens the feedback
 * screen in the host activity. newInstance stores the title under the "title" key, onCreate reads
 * it back, and onCreateView then puts it on the view.
 */
package lt.zalvanor.app.fragments.quiz

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import lt.zalvanor.app.R
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.fragments.FeedbackFragment

class QuizCompletedFragment : Fragment() {
    /**
     * Null until onCreate finds a "title" argument; a null title leaves the heading with no text.
     */
    private var title: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString("title")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_quiz_completed, container, false)
        val quizTitle = view.findViewById<TextView>(R.id.quizTitle)
        val yourOpinion = view.findViewById<TextView>(R.id.your_opinion)

        quizTitle.text = title

        // Wrapping the layout's text in a SpannableString lets one range carry a click handler
        // while the rest stays plain.
        val text = SpannableString(yourOpinion.text)
        val clickableSpan = object: ClickableSpan() {
            // Casts the host to MainActivity, so the link only works while this fragment sits
            // inside that activity.
            override fun onClick(textView: View) {
                (activity as MainActivity).openFragment(FeedbackFragment.newInstance(), resources.getString(R.string.your_opinion), 3)
            }

            // Keeps the default link styling from the superclass and then forces the underline on.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        // The last 12 characters of the text open the feedback screen
        text.setSpan(clickableSpan, text.length - 12, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        yourOpinion.text = text
        // Without LinkMovementMethod the TextView would not pass touches on to the ClickableSpan.
        yourOpinion.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops the tapped range from flashing a colour.
        yourOpinion.highlightColor = Color.TRANSPARENT

        return view
    }

    companion object {

        @JvmStatic
        fun newInstance(title: String) =
            QuizCompletedFragment()
                .apply {
                    // This key must match the one read back in onCreate.
                    arguments = Bundle().apply {
                        putString("title", title)
                    }
                }
    }
}
