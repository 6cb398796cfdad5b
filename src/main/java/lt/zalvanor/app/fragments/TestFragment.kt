/*
 * Shows a branching questionnaire, one step at a time, built from a JSON string. newInstance
 * stores the JSON in the arguments bundle, and onCreate parses it into testData with Gson.
 * onCreateView binds the views, sets up the disclaimer links and the back and next handlers, then
 * renders the step at pathIndex. Every way of moving (back, next or an option tap) changes the
 * shared pathIndex and then calls setupLayout with testData.data at that index. Finishing the last
 * step leaves through the activity's back handling.
 */
package lt.zalvanor.app.fragments

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import lt.zalvanor.app.R
import lt.zalvanor.app.database.models.FirestoreObject

/**
 * Bundle key that newInstance writes the test JSON under and onCreate reads it back from.
 */
private const val TEST_DATA = "TEST_DATA"

class TestFragment : Fragment() {

    /**
     * Starts as an empty Test so the field is never null, and onCreate replaces it when arguments
     * exist.
     */
    private var testData: FirestoreObject.Test = FirestoreObject.Test()

    /**
     * Index into testData.data of the step on screen; click handlers change it before they call
     * setupLayout.
     */
    private var pathIndex: Int = 0

    /**
     * View fields are filled in onCreateView, and every use goes through ?. so calls made without
     * a view do nothing.
     */
    private var disclaimer: TextView? = null
    private var question: TextView? = null
    private var nextQuestion: ImageButton? = null
    private var previousQuestion: ImageButton? = null
    private var progressBar: ProgressBar? = null
    private var firstOption: LinearLayout? = null
    private var secondOption: LinearLayout? = null
    private var firstOptionText: TextView? = null
    private var secondOptionText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val objectString = it.getString(TEST_DATA)
            // The TypeToken captures the type so Gson can build a FirestoreObject.Test from the
            // string.
            val type = object : TypeToken<FirestoreObject.Test>() {}.type
            testData = Gson().fromJson(objectString, type)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_test, container, false)

        val title = view.findViewById<TextView>(R.id.testTitle)
        disclaimer = view.findViewById(R.id.testDisclaimer)
        question = view.findViewById(R.id.question)
        previousQuestion = view.findViewById(R.id.previousQuestion)
        nextQuestion = view.findViewById(R.id.nextQuestion)
        progressBar = view.findViewById(R.id.progressBar)

        firstOption = view.findViewById(R.id.firstOption)
        secondOption = view.findViewById(R.id.secondOption)
        firstOptionText = view.findViewById(R.id.firstOptionText)
        secondOptionText = view.findViewById(R.id.secondOptionText)


        title.text = testData.title
        val text = SpannableString(testData.disclaimer)

        // Span that opens the first disclaimer link with an ACTION_VIEW intent; updateDrawState
        // keeps the default link styling and forces an underline.
        val clickableAdlpLink = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val url = "https://ec.europa.eu/newsroom/article29/item-detail.cfm?item_id=612052"
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(browserIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }

        // Works like the first span, for the second link in the disclaimer.
        val clickableADSPLink = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val url =
                    "https://vdai.lrv.lt/uploads/vdai/documents/files/Rekomend_ADSP_2018" +
                            ".pdf"
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(browserIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }

        // Fixed character ranges of the two links inside the disclaimer text
        text.setSpan(clickableAdlpLink, 72, 179, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The offsets index into the disclaimer string from testData, so editing that text without
        // adjusting them moves the links, and an end past the text length makes setSpan throw.
        text.setSpan(clickableADSPLink, 182, 339, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        disclaimer?.setText(text)
        // LinkMovementMethod sends taps on the TextView to the spans' onClick; without it the
        // spans are only drawn.
        disclaimer?.movementMethod = LinkMovementMethod.getInstance()
        disclaimer?.setLinkTextColor(Color.parseColor("#f5465c"))
        // The maximum is the total step count, and each step supplies its own progress value in
        // setupLayout.
        progressBar?.max = testData.maxSteps


        previousQuestion?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Back does nothing on the first step. A step may name goBackToIndex to return to
                // the question it branched from, and -1 means the previous index: at index 5,
                // goBackToIndex 2 shows step 2, while -1 shows step 4.
                if (pathIndex > 0) {
                    if (testData.data[pathIndex].goBackToIndex != -1) {
                        pathIndex = testData.data[pathIndex]
                            .goBackToIndex
                    } else {
                        pathIndex--
                    }

                    setupLayout(testData.data[pathIndex])
                }
            }
        })


        nextQuestion?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Next advances by one unless this is the final index or the step is marked
                // lastPath; in those cases it exits the test.
                if (pathIndex < testData.data.size - 1 && !testData.data[pathIndex].lastPath) {
                    pathIndex++
                    setupLayout(testData.data[pathIndex])
                } else {
                    activity?.onBackPressed()
                }
            }
        })

        // Renders the first step at once so the screen matches pathIndex 0.
        setupLayout(testData.data[pathIndex])

        return view
    }

    /**
     * Redraws every step-dependent view from one TestPath. Callers must set pathIndex first,
     * because the back button's visibility is read from pathIndex and not from data.
     */
    private fun setupLayout(data: FirestoreObject.TestPath) {
        progressBar?.progress = data.step

        if (pathIndex > 0) {
            previousQuestion?.visibility = View.VISIBLE
        } else {
            previousQuestion?.visibility = View.GONE
        }

        // A lastPath step shows the done icon, matching the exit branch of the next handler.
        if (data.lastPath)
            nextQuestion?.setImageDrawable(
                ContextCompat.getDrawable(
                    context ?: throw NullPointerException(),
                    R.drawable.icon_done_test
                )
            )
        else
            nextQuestion?.setImageDrawable(
                ContextCompat.getDrawable(
                    context ?: throw NullPointerException(),
                    R.drawable.icon_button_right
                )
            )

        // A step with options hides the next button and shows two option rows, so the user can
        // move on only by picking one. Each row sets pathIndex to that option's goToIndex.
        if (data.options.size > 0) {
            nextQuestion?.visibility = View.GONE
            firstOption?.visibility = View.VISIBLE
            secondOption?.visibility = View.VISIBLE
            firstOptionText?.text = data.options[0].title
            secondOptionText?.text = data.options[1].title
            firstOption?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    pathIndex = data.options[0].goToIndex
                    setupLayout(testData.data[pathIndex])
                }
            })
            secondOption?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    pathIndex = data.options[1].goToIndex
                    setupLayout(testData.data[pathIndex])
                }
            })
        } else {
            nextQuestion?.visibility = View.VISIBLE
            firstOption?.visibility = View.GONE
            secondOption?.visibility = View.GONE
        }

        if (data.disclaimerShown)
            disclaimer?.visibility = View.VISIBLE
        else
            disclaimer?.visibility = View.GONE

        question?.text = data.text
        // Gravity is reset in the else branch so a centered step does not leave the following one
        // centered.
        if (data.textCentered)
            question?.gravity = Gravity.CENTER_HORIZONTAL
        else
            question?.gravity = Gravity.NO_GRAVITY


    }

    companion object {

        @JvmStatic
        fun newInstance(testDataJSON: String) =
            TestFragment().apply {
                arguments = Bundle().apply {
                    putString(TEST_DATA, testDataJSON)
                }
            }
    }
}
