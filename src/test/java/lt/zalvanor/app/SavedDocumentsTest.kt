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
    private fun saved() = Gson().fromJson(
        database().menu().getByType("TYPE_SAVED_DOCUMENTS")!!.items, Array<FirestoreObject>::class.java
    ).map { listOf(it.type, it.id, it.title, it.url) }

    @Test
    fun starSavesDocumentsAndPdfsAndUnstarRefreshesTheList() {
        activity = launch()
        menu(R.id.saved_documents)
        assertEquals(View.VISIBLE, view<View>(R.id.nothingFound).visibility)
        assertEquals(View.GONE, view<View>(R.id.scrollContainer).visibility)

        menu(R.id.guidelines_for_organizations)
        tap(rows()[1])
        tap(bar(R.id.favorite))
        val rights = listOf("DOCUMENT", "dataSubjectRights", "Data subject rights", "")
        assertEquals(listOf(rights), saved())
        val pdf = (top().view as View).findViewById<View>(R.id.listView)
        tap(children(pdf as android.view.ViewGroup).last().findViewById(R.id.listItem))
        assertEquals(PDFFragment::class, top()::class)
        tap(bar(R.id.favorite))
        val url = "http://127.0.0.1:${data.readText().substringAfter("127.0.0.1:").substringBefore("/")}/pdfs/access.pdf"
        val access = listOf("PDF", "accessGuidelines", "Guidelines on the right of access", url)
        assertEquals(listOf(rights, access), saved())

        menu(R.id.saved_documents)
        assertEquals(listOf("Data subject rights", "Guidelines on the right of access"), texts())
        tap(rows()[0])
        tap(bar(R.id.favorite))
        assertEquals(listOf(access), saved())
        back()
        assertEquals(listOf("Guidelines on the right of access"), texts())
        tap(rows()[0])
        tap(bar(R.id.favorite))
        back()
        assertEquals(emptyList<String>(), texts())
        assertEquals(View.VISIBLE, view<View>(R.id.nothingFound).visibility)
    }
}
