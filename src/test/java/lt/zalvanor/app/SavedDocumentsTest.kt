/*
 * Checks the star in the action bar: it saves documents and PDFs, unsaving updates the saved list,
 * the star follows whichever screen is on top, and saved titles follow a renamed document after a
 * new sync. Saved items are read back from the database's saved-documents row, which holds a JSON
 * array.
 */
package lt.zalvanor.app

import android.view.View
import com.google.gson.Gson
import lt.zalvanor.app.database.models.FirestoreObject
import lt.zalvanor.app.fragments.PDFFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedDocumentsTest : ReadingTest() {
    /**
     * Decodes the stored array and reduces each entry to type, id, title and url; the test fails
     * if the row is missing.
     */
    private fun saved() = Gson().fromJson(
        database().menu().getByType("TYPE_SAVED_DOCUMENTS")!!.items, Array<FirestoreObject>::class.java
    ).map { listOf(it.type, it.id, it.title, it.url) }

    @Test
    fun starSavesDocumentsAndPdfsAndUnstarRefreshesTheList() {
        activity = launch()
        menu(R.id.saved_documents)
        // An empty saved list shows nothingFound and hides the scroll container.
        assertEquals(View.VISIBLE, view<View>(R.id.nothingFound).visibility)
        assertEquals(View.GONE, view<View>(R.id.scrollContainer).visibility)

        menu(R.id.guidelines_for_organizations)
        tap(rows()[1])
        tap(bar(R.id.favorite))
        // A saved document has an empty url.
        val rights = listOf("DOCUMENT", "dataSubjectRights", "Data subject rights", "")
        assertEquals(listOf(rights), saved())
        tap(reference(ACCESS))
        assertEquals(PDFFragment::class, top()::class)
        tap(bar(R.id.favorite))
        // The URL is taken from the data file, so it includes the server's port.
        val url = Regex("http[^\"]*access.pdf").find(data.readText())!!.value
        val access = listOf("PDF", "accessGuidelines", ACCESS, url)
        assertEquals(listOf(rights, access), saved())

        menu(R.id.saved_documents)
        assertEquals(listOf("Data subject rights", ACCESS), texts())
        // Unsaving from the saved list takes effect once back refreshes the list.
        tap(rows()[0])
        tap(bar(R.id.favorite))
        assertEquals(listOf(access), saved())
        back()
        assertEquals(listOf(ACCESS), texts())
        tap(rows()[0])
        tap(bar(R.id.favorite))
        back()
        assertEquals(emptyList<String>(), texts())
        assertEquals(View.VISIBLE, view<View>(R.id.nothingFound).visibility)
    }

    @Test
    fun starFollowsTheScreenOnTopAndSavedTitlesFollowRenames() {
        activity = launch()
        menu(R.id.guidelines_for_organizations)
        tap(rows()[1])
        // After the PDF is opened and closed, the star is back on the document and can unsave and
        // save it again.
        tap(bar(R.id.favorite))
        tap(reference(ACCESS))
        back()
        assertEquals(View.VISIBLE, bar(R.id.favorite).visibility)
        tap(bar(R.id.favorite))
        assertEquals(emptyList<Any>(), saved())
        tap(bar(R.id.favorite))
        back()
        // The star is hidden on the list.
        assertEquals(View.GONE, bar(R.id.favorite).visibility)

        // Changes the "blockDocuments" value from 1 to 2 together with the title; splash() then
        // runs the sync again, and the saved title follows.
        data.writeText(data.readText().replace("\"blockDocuments\": 1", "\"blockDocuments\": 2")
            .replace("\"Data subject rights\"", "\"Rights of the data subject\""))
        splash()
        assertEquals("Rights of the data subject", saved().single()[2])
    }
}
