/*
 * Shows the home screen and connects each of its six tiles to a destination in MainActivity. The
 * quiz tile calls openQuiz, and the GDPR and opinion tiles open fixed fragments with a title and a
 * number. The three guideline tiles look up a document type for their own view id through
 * UtilFunctions.documentType and open it only when that lookup is non-null. Every handler casts
 * the host to MainActivity, so the fragment must be hosted by that activity.
 */
package lt.zalvanor.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import lt.zalvanor.app.R
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.utils.UtilFunctions

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
class MainFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflated without attaching, because the fragment manager adds the returned view itself.
        val rootView = inflater.inflate(R.layout.fragment_main, container, false)

        // Each lookup is assigned to a non-null type, so an id missing from fragment_main throws
        // as the view is created instead of later on a click.
        val guidelinesForOrganizations: LinearLayout = rootView.findViewById(R.id.main_guidelines_for_organizations)
        val guidelinesForPeople: LinearLayout = rootView.findViewById(R.id.main_guidelines_for_people)
        val informationInEnglish: LinearLayout = rootView.findViewById(R.id.main_information_in_english)
        val bdarAndGdpr: LinearLayout = rootView.findViewById(R.id.main_bdar_and_gdpr)
        val yourOpinion: LinearLayout = rootView.findViewById(R.id.main_your_opinion)
        val quiz: LinearLayout = rootView.findViewById(R.id.main_quiz)

        quiz.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (activity as MainActivity).openQuiz()
            }
        })
        // Each tap creates a new fragment instance, so repeated taps never reuse an earlier one;
        // the title is read from resources at click time.
        bdarAndGdpr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (activity as MainActivity).openFragment(
                    SplitPDFFragment.newInstance(),
                    resources.getString(R.string.bdar_and_gpdr),
                    4
                )
            }
        })
        yourOpinion.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (activity as MainActivity).openFragment(
                    FeedbackFragment.newInstance(),
                    resources.getString(R.string.your_opinion),
                    3
                )
            }
        })
        // The tile's own view id is the lookup key; when documentType returns null, the tap is
        // ignored.
        guidelinesForOrganizations.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                UtilFunctions.documentType(R.id.main_guidelines_for_organizations)?.also {
                    (activity as MainActivity).openFragment(
                        it,
                        0, getString(R.string.for_organizations)
                    )
                }
            }
        })
        // Same lookup as the organizations tile, keyed by this tile's id and passing its own
        // number and title.
        guidelinesForPeople.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                UtilFunctions.documentType(R.id.main_guidelines_for_people)?.also {
                    (activity as MainActivity).openFragment(
                        it,
                        1, getString(R.string.for_people)
                    )
                }
            }
        })
        informationInEnglish.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Unlike the other two guideline tiles, this call passes only the type and a
                // number, with no title string.
                UtilFunctions.documentType(R.id.main_information_in_english)?.also {
                    (activity as MainActivity).openFragment(
                        it, 5
                    )
                }
            }
        })

        return rootView
    }

    /**
     * The fragment takes no arguments, so the factory only wraps the constructor.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment MainFragment.
         */
        @JvmStatic
        fun newInstance() = MainFragment()
    }
}
