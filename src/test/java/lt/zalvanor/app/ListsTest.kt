/*
 * Checks the list screens: the guideline lists and the documents they open, useful links, the
 * branching officer test, the about and data-processing documents, and the rate-app item. Screens
 * are reached through the drawer menu with ReadingTest's helpers. Screens that leave the app are
 * checked through the intent the activity starts.
 */
package lt.zalvanor.app

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import lt.zalvanor.app.fragments.DocumentFragment
import lt.zalvanor.app.fragments.ListFragment
import lt.zalvanor.app.fragments.TestFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListsTest : ReadingTest() {
    /**
     * Reads the action, URI and package of the next started intent, and takes it off the queue.
     */
    private fun started() = shadowOf(activity).nextStartedActivity.let { listOf(it.action, it.dataString, it.`package`) }

    @Test
    fun guidelineListsShowOneRowPerDocumentAndOpenIt() {
        activity = launch()
        // Each drawer item maps to its row titles in order; tapping the last row must open a
        // document with that title.
        mapOf(
            R.id.guidelines_for_organizations to listOf("Data security breaches", "Data subject rights"),
            R.id.guidelines_for_people to listOf("Your rights"),
            R.id.information_in_english to listOf("Data protection in Lithuania"),
        ).forEach { (item, titles) ->
            menu(item)
            assertEquals(titles, texts())
            tap(rows().last())
            assertEquals(DocumentFragment::class to titles.last(), top()::class to activity.barTitle())
        }
    }

    @Test
    fun usefulLinksInIndexOrderOpenTheirUrl() {
        activity = launch()
        menu(R.id.useful_links)
        assertEquals(listOf("European Data Protection Board", "State Data Protection Inspectorate"), texts())
        tap(rows()[1])
        // No package is set, so any browser can take the link.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://vdai.lrv.lt", null), started())
    }

    @Test
    fun officerTestStepsThroughBothBranches() {
        activity = launch()
        menu(R.id.tests)
        // The tests list has exactly one entry.
        assertEquals(listOf(activity.getString(R.string.test_1_title)), texts())
        tap(rows()[0])
        assertEquals(TestFragment::class to "Test", top()::class to activity.barTitle())
        fun question() = view<TextView>(R.id.question).text.toString()
        fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
        // Index 0 is filler, so step(n) is question n counted from 1.
        fun step(n: Int) = activity.getString(
            listOf(0, R.string.test_1_question_1, R.string.test_1_question_2, R.string.test_1_question_3,
                R.string.test_1_question_4, R.string.test_1_question_5, R.string.test_1_question_6,
                R.string.test_1_question_7, R.string.test_1_question_8)[n])
        val next = view<View>(R.id.nextQuestion)
        val previous = view<View>(R.id.previousQuestion)
        // The first question hides the previous button.
        assertEquals(step(1) to false, question() to shown(R.id.previousQuestion))
        // Question 3 branches: the next button is hidden and the two options are shown.
        tap(next); tap(next)
        assertEquals(step(3), question())
        assertEquals(listOf(false, true, true), listOf(R.id.nextQuestion, R.id.firstOption, R.id.secondOption).map(::shown))
        tap(previous)
        assertEquals(step(2), question())
        tap(next)
        // The first option leads to question 4 with the disclaimer; the second leads to question 5
        // without it.
        tap(view(R.id.firstOption))
        assertEquals(step(4) to true, question() to shown(R.id.testDisclaimer))
        tap(previous)
        assertEquals(step(3), question())
        tap(view(R.id.secondOption))
        assertEquals(step(5) to false, question() to shown(R.id.testDisclaimer))
        tap(previous)
        assertEquals(step(3), question())
        tap(view(R.id.secondOption))
        // The second branch then goes on through questions 6 to 8, and the disclaimer is shown at
        // the end.
        for (n in 6..8) { tap(next); assertEquals(step(n), question()) }
        assertTrue(shown(R.id.testDisclaimer))
        val disclaimer = view<TextView>(R.id.testDisclaimer).text as Spanned
        // Each of the disclaimer's two links, clicked in order, must start a view intent for its
        // URL.
        assertEquals(listOf("https://ec.europa.eu/newsroom/article29/item-detail.cfm?item_id=612052",
            "https://vdai.lrv.lt/uploads/vdai/documents/files/Rekomend_ADSP_2018.pdf"),
            disclaimer.getSpans(0, disclaimer.length, ClickableSpan::class.java).map {
                it.onClick(next)
                started()[1]
            })
        // Next after the last question returns to the Tests list.
        tap(next)
        assertEquals(ListFragment::class to "Tests", top()::class to activity.barTitle())
    }

    @Test
    fun aboutAndDataProcessingShowTheirDocuments() {
        activity = launch()
        mapOf(
            R.id.about to "A guide to the data protection rules",
            R.id.information_about_data_processing to "The app keeps the guide",
        ).forEach { (item, text) ->
            menu(item)
            val html = items()[0].findViewById<TextView>(R.id.htmlText)
            // The first block of each document starts with the expected text.
            assertTrue(html.text.startsWith(text))
        }
    }

    @Test
    fun rateTheAppOpensTheStorePage() {
        activity = launch()
        menu(R.id.rate_app)
        val url = "https://play.google.com/store/apps/details?id=lt.zalvanor.app"
        // The package ties the intent to the Play Store app.
        assertEquals(listOf(Intent.ACTION_VIEW, url, "com.android.vending"), started())
    }
}
