/*
 * Tests the document screen of "Data subject rights", which shows text blocks, an image, reference
 * rows and links, together with PDF downloads and their cache, the error dialog of a failed
 * download, a document missing from the data, and the split GDPR/BDAR screen. Every test begins
 * from launch(). AppTest's request counts show how often each file was fetched. serverDown and
 * hold are set before the tap that starts a download, so that the download meets them.
 */
package lt.zalvanor.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import lt.zalvanor.app.database.models.FirestoreObject
import lt.zalvanor.app.fragments.DocumentFragment
import lt.zalvanor.app.fragments.PDFFragment
import lt.zalvanor.app.fragments.TestFragment
import lt.zalvanor.app.utils.UtilFunctions
import lt.zalvanor.app.views.DocumentAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DocumentTest : ReadingTest() {
    /**
     * Row 1 of the organisations list is this document; the title check confirms that it opened.
     */
    private fun openRights() {
        activity = launch()
        menu(R.id.guidelines_for_organizations)
        tap(rows()[1])
        assertEquals("Data subject rights", activity.barTitle())
    }

    /**
     * In this document, item 0 and item 2 are text blocks and item 1 is the image.
     */
    private fun html(i: Int) = items()[i].findViewById<TextView>(R.id.htmlText)
    /**
     * Reads "1 / 3" once the 3-page PDF is shown.
     */
    private fun label() = view<TextView>(R.id.pdfPage).text.toString()
    /**
     * The latest dialog stays the same object until another one is shown, so an identity check
     * against after tells a new dialog apart.
     */
    private fun dialog(after: AlertDialog?): AlertDialog {
        waitFor("the network error dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== after } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun documentShowsBlocksImageAndReferences() {
        openRights()
        assertTrue(html(0).text.startsWith("Every person has the right of access"))
        assertTrue(html(2).text.startsWith("The request is answered within one month"))
        val image = items()[1].findViewById<ImageView>(R.id.image)
        // The image loads asynchronously.
        waitFor("the image") { image.drawable != null }
        assertTrue(File(UtilFunctions.location(activity, "rights.png")).exists())
        // The same holder bound to an image that is not downloaded yet drops the old one.
        val holder = view<RecyclerView>(R.id.listView).findContainingViewHolder(items()[1]) as DocumentAdapter.ViewHolder
        // map.png is not among the served files, so the drawable is checked right after bind.
        holder.bind(activity, activity, FirestoreObject.Blocks("IMAGE", "http://127.0.0.1:${server.address.port}/images/map.png"))
        assertNull(image.drawable)

        tap(reference("European Data Protection Board"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://edpb.europa.eu", intent.action to intent.dataString)

        // single() makes the test fail unless the block has exactly one link.
        fun link(i: Int) = (html(i).text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }.single().onClick(html(i))
        // The link in block 2 opens the external site; the link in block 0 opens the test screen
        // inside the app.
        link(2)
        assertEquals("https://edpb.europa.eu", shadowOf(activity).nextStartedActivity.dataString)
        link(0)
        idle()
        assertEquals(TestFragment::class, top()::class)
        back()

        // A PDF reference opens PDFFragment, titled with the reference's name.
        tap(reference(ACCESS))
        assertEquals(PDFFragment::class to ACCESS, top()::class to activity.barTitle())
    }

    @Test
    fun pdfAndImageAreDownloadedOnceThenReadFromTheCache() {
        openRights()
        // The first round downloads the PDF; the second must be served from the cache.
        repeat(2) {
            tap(reference(ACCESS))
            waitFor("the page label") { label() == "1 / 3" }
            back()
        }
        assertEquals("Data subject rights", activity.barTitle())
        back()
        // Reopening the document binds the image again, this time from the cached file.
        tap(rows()[1])
        val image = items()[1].findViewById<ImageView>(R.id.image)
        waitFor("the image") { image.drawable != null }
        assertEquals(listOf(1, 1), listOf(requests["/pdfs/access.pdf"], requests["/images/rights.png"]))
    }

    @Test
    fun failedPdfDownloadOffersCancelAndRetry() {
        openRights()
        // Set before the tap, so even the held request fails.
        serverDown = true
        // A download that fails after the screen is left shows no dialog.
        hold = CountDownLatch(1)
        // The download waits in the server on hold while back leaves the screen.
        tap(reference(ACCESS))
        back()
        // Only now is the request counted and answered with 404, after the screen is gone.
        hold!!.countDown()
        waitFor("the failed request") { requests["/pdfs/access.pdf"] == 1 }
        // About a second of looper clock and real time, so any late dialog would have had a chance
        // to appear.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Second request: it fails while the screen is shown.
        tap(reference(ACCESS))
        val first = dialog(null)
        // The negative button cancels and returns to the document.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(DocumentFragment::class to "Data subject rights", top()::class to activity.barTitle())

        tap(reference(ACCESS))
        val second = dialog(first)
        // Up before the retry. The count of 4 is the held request, the cancelled one, the one that
        // showed this dialog, and the successful retry.
        serverDown = false
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the page label") { label() == "1 / 3" }
        assertEquals(4, requests["/pdfs/access.pdf"])
    }

    @Test
    fun aDocumentThatIsNotStoredShowsAnEmptyScreen() {
        // Removes the "about" document from the data before launch, so the sync never receives it.
        val root = JsonParser.parseString(data.readText()).asJsonObject
        root.getAsJsonObject("blockDocuments").remove("about")
        data.writeText(root.toString())
        activity = launch()
        menu(R.id.about)
        assertEquals(DocumentFragment::class to "About the app", top()::class to activity.barTitle())
        // The screen still opens with its title, but with no blocks.
        assertEquals(0, items().size)
    }

    @Test
    fun gdprAndBdarAreDownloadedAndExpandOneAtATime() {
        activity = launch()
        // The second visit must not fetch again; each PDF's count stays at 1.
        repeat(2) {
            menu(R.id.bdar_and_gdpr)
            waitFor("the page label") { label() == "1 / 3" }
        }
        assertEquals(listOf(1, 1), listOf(requests["/pdfs/gdpr.pdf"], requests["/pdfs/bdar.pdf"]))
        // Flags, in this order: the pager, the full English container and the full Lithuanian
        // container.
        val shown = listOf(R.id.pdfPager, R.id.englishContainerFull, R.id.lithuanianContainerFull)
        fun visible() = shown.map { view<View>(it).visibility == View.VISIBLE }
        // Expanding one language shows it with the pager and hides the other; its full-view button
        // then collapses all three.
        tap(view(R.id.englishContentExpand))
        assertEquals(listOf(true, true, false), visible())
        tap(view(R.id.englishContentExpandFull))
        assertEquals(listOf(false, false, false), visible())
        tap(view(R.id.lithuanianContentExpand))
        assertEquals(listOf(true, false, true), visible())
        tap(view(R.id.lithuanianContentExpandFull))
        assertEquals(listOf(false, false, false), visible())
    }
}
