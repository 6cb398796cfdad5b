package lt.zalvanor.app

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import lt.zalvanor.app.activities.ConfirmQuizActivity
import lt.zalvanor.app.fragments.FeedbackFragment
import lt.zalvanor.app.fragments.quiz.QuizCompletedFragment
import lt.zalvanor.app.fragments.quiz.QuizNoneFragment
import lt.zalvanor.app.fragments.quiz.QuizQuestionsFragment
import lt.zalvanor.app.fragments.quiz.QuizStartFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SurveyTest : AppTest() {
    /**
     * Reads the file again on each call, so it sees what the app has written since.
     */
    private fun json() = JsonParser.parseString(data.readText()).asJsonObject
    /**
     * Walks nested objects by name; for example, at("surveys", "survey2026") gives
     * root["surveys"]["survey2026"].
     */
    private fun JsonObject.at(vararg path: String) = path.fold(this) { node, name -> node.getAsJsonObject(name) }

    /**
     * Collects texts depth-first in child order, and the windowed check on question 7 relies on
     * that order; EditTexts and Buttons count too, since they are TextViews.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun withoutAnActiveSurveyTheNoneScreenShows() {
        // The replace only matches the exact `"isActive": true` spacing in the file; with other
        // spacing the survey stays active and the test fails.
        data.writeText(data.readText().replace("\"isActive\": true", "\"isActive\": false"))
        val activity = launch()
        // Opens the survey from the navigation drawer; the other test uses the main screen tile.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.quiz, 0)
        waitFor("the none screen") { activity.supportFragmentManager.fragments.last() is QuizNoneFragment }
        assertEquals("Survey", activity.barTitle())
    }

    @Test
    fun surveyAnswersEveryTypeSendsTheResultAndStaysCompletedAfterASync() {
        val activity = launch()
        val fragments = activity.supportFragmentManager
        activity.findViewById<View>(R.id.main_quiz).performClick()
        waitFor("the start screen") { fragments.fragments.last() is QuizStartFragment }
        val start = fragments.fragments.last().requireView()
        assertEquals(listOf("How useful is the guide?", "Questions: 11", "Ten short questions about the guide."),
            listOf(R.id.quizTitle, R.id.questionsCountTextView, R.id.description).map { start.findViewById<TextView>(it).text.toString() })

        start.findViewById<View>(R.id.startQuiz).performClick()
        waitFor("the questions") { fragments.fragments.last() is QuizQuestionsFragment }
        val v = fragments.fragments.last().requireView()
        val title = { v.findViewById<TextView>(R.id.questionTitle).text.toString() }
        val answers = v.findViewById<ViewGroup>(R.id.answersContainer)
        // Idling the main looper runs the posted work, such as toasts and screen changes, before
        // the next assertion.
        val next = { v.findViewById<View>(R.id.nextQuestion).performClick(); shadowOf(Looper.getMainLooper()).idle() }
        fun <T : View> tag(tag: String) = v.findViewWithTag<T>(tag)

        // Nothing is chosen yet, so the screen refuses to move on and shows a toast.
        next()
        assertEquals("Please answer the question", ShadowToast.getTextOfLatestToast())
        // Choosing the third option clears the first, as the next assertion checks, so this
        // question takes one choice.
        tag<View>("radioBox0").findViewById<View>(R.id.container).performClick()
        tag<View>("radioBox2").findViewById<View>(R.id.container).performClick()
        assertTrue(!tag<View>("radioBox0").findViewById<RadioButton>(R.id.radioButton).isChecked)
        // This option needs its own text: with the field empty a second toast appears and the
        // title stays on question 1.
        next()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("1. Who are you?", title())
        tag<View>("radioBox2").findViewById<EditText>(R.id.editText).setText("Blog")
        next()

        assertEquals("2. How did you find the app?", title())
        val spinner = v.findViewById<Spinner>(R.id.spinner)
        // Spinner position 2 shows the free-text field and position 0 hides it; the test waits
        // because the selection callback runs later. Switching back to 2 must keep "Ad" in the
        // field.
        spinner.setSelection(2)
        val other = answers.findViewById<EditText>(R.id.editText)
        waitFor("the other field") { other.visibility == View.VISIBLE }
        other.setText("Ad")
        spinner.setSelection(0)
        waitFor("the other field to hide") { other.visibility == View.GONE }
        spinner.setSelection(2)
        waitFor("the other field") { other.visibility == View.VISIBLE }
        assertEquals("Ad", other.text.toString())
        next()

        // This question takes several choices; children 0 and 2 come out as "Guidelines" and
        // "GDPR" on the confirm screen.
        answers.getChildAt(0).findViewById<View>(R.id.container).performClick()
        answers.getChildAt(2).findViewById<View>(R.id.container).performClick()
        next()
        // A progress of 40 is listed as "40%", and the rating of 4 that follows as "4.0/5.0".
        v.findViewById<SeekBar>(R.id.seekBar).progress = 40
        next()
        v.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        next()
        // Matrix tags read row-column, so "radioButton0-1" is row 0, column 1. Going back shows
        // question 5 with its rating kept, and going forward again keeps both matrix choices.
        tag<View>("radioButton0-1").performClick()
        tag<View>("radioButton1-0").performClick()
        v.findViewById<View>(R.id.previousQuestion).performClick()
        assertEquals(4f, v.findViewById<RatingBar>(R.id.ratingBar).rating)
        next()
        assertTrue(tag<RadioButton>("radioButton0-1").isChecked && tag<RadioButton>("radioButton1-0").isChecked)
        next()
        assertEquals("7. Where do you read them?", title())
        // Clicking 0-1 twice leaves it unchecked, so only 0-0 and 1-1 stay checked. The confirm
        // screen then lists Guidelines with Phone and GDPR with Computer.
        tag<CheckBox>("checkBox0-0").performClick()
        tag<CheckBox>("checkBox0-1").performClick()
        tag<CheckBox>("checkBox0-1").performClick()
        tag<CheckBox>("checkBox1-1").performClick()
        next()
        tag<View>("radioButton0-1").performClick()
        tag<View>("radioButton1-0").performClick()
        next()
        tag<RatingBar>("ratingBar0").rating = 3f
        tag<RatingBar>("ratingBar1").rating = 5f
        next()
        v.findViewById<EditText>(R.id.editText).setText("Examples")
        next()
        assertEquals("11. Anything else?", title())
        v.findViewById<EditText>(R.id.editText).setText("Line one\nLine two")
        next()

        // Robolectric only records the activity started for a result, so the test builds the
        // confirm screen itself from the same intent.
        val started = shadowOf(activity).nextStartedActivityForResult
        val confirm = Robolectric.buildActivity(ConfirmQuizActivity::class.java, started.intent).setup().get()
        assertTrue(texts(confirm.findViewById(R.id.container)).containsAll(listOf(
            "1. Who are you?", "Blog", "Ad", "Guidelines", "GDPR", "40%", "4.0/5.0", "Unclear", "Clear", "Phone",
            "Computer", "2. Guidelines", "1. Search", "Guidelines - 3.0/5.0", "Search - 5.0/5.0", "Examples",
            "11. Anything else?", "Line one\nLine two")))
        val q7 = listOf("7. Where do you read them?", "Guidelines", "Phone", "GDPR", "Computer")
        assertTrue(texts(confirm.findViewById(R.id.container)).windowed(5).contains(q7))

        // With the property cleared the store is out of reach, so the send fails and the error
        // dialog offers Retry (negative) and Close (positive).
        System.clearProperty("firestore.data")
        confirm.findViewById<View>(R.id.sendFeedback).performClick()
        waitFor("the error dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(listOf("Retry", "Close"), listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE).map { dialog.getButton(it).text.toString() })
        // Set back before the Retry click, so that the second send reaches the file.
        System.setProperty("firestore.data", data.path)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("the confirm screen to close") { confirm.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).resultCode)

        // Exactly one result must exist. The failed first send wrote nothing, and the document id
        // is random, so the result is found by position, not by id.
        val result = json().at("surveys", "survey2026", "collections", "results").entrySet().single()
            .value.asJsonObject.at("fields")
        val sent = result.at("answers")
        assertEquals((1..11).map { "q$it" }.toSet(), sent.keySet())
        assertEquals("Blog", sent.at("q1").get("answerText").asString)
        assertEquals("Line one\nLine two", sent.at("q11").get("answerText").asString)
        assertTrue(result.has("date"))

        // Robolectric does not deliver the confirm screen's result, so the test hands it to the
        // main activity.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitFor("the completed screen") { fragments.fragments.last() is QuizCompletedFragment }
        // The opinion text must hold exactly one clickable span, and tapping it opens the feedback
        // screen.
        val opinion = fragments.fragments.last().requireView().findViewById<TextView>(R.id.your_opinion)
        (opinion.text as Spanned).getSpans(0, opinion.text.length, ClickableSpan::class.java).single().onClick(opinion)
        waitFor("the feedback screen") { fragments.fragments.last() is FeedbackFragment }

        // Setting the survey counter under `_updatedAt` to 2 makes the fresh launch sync the
        // survey section again. The survey must still show as completed afterwards.
        val root = json()
        root.at("_updatedAt", "_updatedAt", "fields").addProperty("surveys", 2)
        data.writeText(root.toString())
        val again = launch()
        again.findViewById<View>(R.id.main_quiz).performClick()
        waitFor("the completed screen after a sync") { again.supportFragmentManager.fragments.last() is QuizCompletedFragment }
    }
}
