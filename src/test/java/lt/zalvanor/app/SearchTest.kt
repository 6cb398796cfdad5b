/*
 * Drives the search screen: a query typed into the action bar's search box lists hits with a
 * highlighted excerpt, and a hit opens either a PDF at the page that matched or a document. It
 * also checks the nothing-found view, the trimming of long excerpts, and matching of Lithuanian
 * letters. Each helper waits on the adapter or the top fragment, because results and navigation
 * arrive asynchronously.
 */
package lt.zalvanor.app

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.database.models.FirestoreObject
import lt.zalvanor.app.fragments.DocumentFragment
import lt.zalvanor.app.fragments.PDFFragment
import lt.zalvanor.app.fragments.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {
    /**
     * Waits until both the adapter count and the laid-out children equal hits, since the rows are
     * read from the children.
     */
    private fun MainActivity.search(query: String, hits: Int): RecyclerView {
        findViewById<EditText>(R.id.searchBox).setText(query)
        val list = supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.listView)
        waitFor("$hits hits for '$query'") { list.adapter!!.itemCount == hits && list.childCount == hits }
        return list
    }

    /** Title, description and row of each hit, in list order. */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }.map {
        // The row view is kept so the hit can be clicked later.
        Triple(it.findViewById<TextView>(R.id.title).text.toString(), it.findViewById<TextView>(R.id.description).text, it)
    }

    /**
     * Requires exactly one colour span and returns the text it covers.
     */
    private fun highlighted(text: CharSequence) = (text as Spanned).let {
        val span = it.getSpans(0, it.length, ForegroundColorSpan::class.java).single()
        it.substring(it.getSpanStart(span), it.getSpanEnd(span))
    }

    /**
     * The view can still be null while the fragment is being created, hence the safe calls.
     */
    private fun MainActivity.pdfLabel(page: String) = waitFor("the PDF at $page") {
        val top = supportFragmentManager.fragments.last()
        top is PDFFragment && top.view?.findViewById<TextView>(R.id.pdfPage)?.text.toString() == page
    }

    @Test
    fun searchListsHighlightedHitsThatOpenThePdfPageOrTheDocument() {
        val activity = launch()
        activity.findViewById<View>(R.id.customActionBar).findViewById<View>(R.id.search).performClick()
        waitFor("the search screen") { activity.supportFragmentManager.fragments.last() is SearchFragment }

        // Sorted by title, because the order of hits is not checked here.
        val rows = activity.search("Erasure", 2).rows().sortedBy { it.first }
        assertEquals(listOf("Guidelines on the right of access", "Your rights"), rows.map { it.first })
        assertEquals("A copy is free of charge; erasure is a separate right", rows[0].second.toString())
        // The highlight keeps the case of the text, so a query of "Erasure" marks "erasure".
        assertEquals("erasure", highlighted(rows[1].second))

        rows[0].third.findViewById<View>(R.id.rootContainer).performClick()
        // The hit opens the PDF at page 3 of 3, where the text matched.
        activity.pdfLabel("3 / 3")
        // Saved from a search hit, the PDF is known by its name, as when saved from its document.
        activity.findViewById<View>(R.id.customActionBar).findViewById<View>(R.id.favorite).performClick()
        val saved = database().menu().getByType("TYPE_SAVED_DOCUMENTS")!!.items
        assertEquals("Guidelines on the right of access", Gson().fromJson(saved, Array<FirestoreObject>::class.java).single().docType)

        activity.onBackPressed()
        waitFor("the search screen again") { activity.supportFragmentManager.fragments.last() is SearchFragment }
        // After back, the row views kept from before are clicked again.
        rows[1].third.findViewById<View>(R.id.rootContainer).performClick()
        waitFor("the document") { activity.supportFragmentManager.fragments.last() is DocumentFragment }
        assertEquals("Your rights", activity.barTitle())
        val blocks = activity.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.listView)
        // The "Your rights" document has a single block.
        assertEquals(1, blocks.adapter!!.itemCount)
    }

    @Test
    fun searchFoldsLithuanianLettersAndShowsNothingFoundOnlyForAMissingWord() {
        val activity = launch()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.search, 0)
        waitFor("the search screen") { activity.supportFragmentManager.fragments.last() is SearchFragment }
        val nothingFound = activity.supportFragmentManager.fragments.last().requireView().findViewById<View>(R.id.nothingFound)

        // A word found nowhere shows nothingFound; an empty query also gives 0 hits but hides it.
        activity.search("qwxz", 0)
        waitFor("nothing found") { nothingFound.visibility == View.VISIBLE }
        activity.search("", 0)
        waitFor("nothing found hidden") { nothingFound.visibility == View.GONE }

        // A match far into a long text is shown with at most 50 characters before it.
        val cut = activity.search("officer", 1).rows().single().second
        // The excerpt begins with "..." followed by the 50 characters that come before the match.
        assertEquals("...ation holds on them. Not sure whether you need an officer? Take the test.", cut.toString())
        assertEquals("officer", highlighted(cut))

        // "duomenu" without the accent still matches "Duomenų".
        val rows = activity.search("duomenu", 2).rows()
        assertEquals(listOf("BDAR", "BDAR"), rows.map { it.first })
        assertEquals(View.GONE, nothingFound.visibility)
        // The highlight keeps the original letters.
        assertEquals("Duomenų", highlighted(rows[1].second))

        // The second BDAR page text opens the BDAR PDF at page 2.
        rows[1].third.findViewById<View>(R.id.rootContainer).performClick()
        activity.pdfLabel("2 / 3")
    }
}
