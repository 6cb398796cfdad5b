/*
 * Shows one PDF document described by the argument bundle that newInstance builds: an id, a type,
 * a title, a URL and a start page. onCreate reads those arguments and passes them to the action
 * bar's favorite setup. onCreateView looks for a cached copy named after the id. It renders that
 * copy, or downloads the file first in a coroutine and then renders it on the main thread. A
 * failed download shows a dialog to retry or go back, and rotation is unlocked only while the
 * fragment is resumed.
 */
package lt.zalvanor.app.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lt.zalvanor.app.R
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.utils.UtilFunctions
import lt.zalvanor.app.views.CustomActionBar

/**
 * Bundle keys written by newInstance and read in onCreate; both sides must use the same key or the
 * field reads back as null (or 0 for the page).
 */
private const val PDF_ID = "PDF_ID"
private const val DOC_TYPE = "DOC_TYPE"
private const val DOC_TITLE = "DOC_TITLE"
private const val DOC_URL = "DOC_URL"
private const val DOC_PAGE = "DOC_PAGE"

class PDFFragment : Fragment() {

    private var pdfId: String? = null
    private var docType: String? = null
    private var docTitle: String? = null
    private var docUrl: String? = null
    /**
     * Zero-based index of the page opened first, also used for the label on load; for example, 2
     * opens the third page and the label shows 3.
     */
    private var page = 0
    private var pdfPage: TextView? = null
    var pdfView: PDFView? = null
    /**
     * Set in onDestroy. renderPdf and the error dialog check it so a download that ends after the
     * fragment is gone neither loads into its view nor shows a dialog.
     */
    private var fragmentDestroyed: Boolean = false

    override fun onResume() {
        super.onResume()
        // onPause sets portrait again, so free rotation lasts only while this screen is resumed.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }

    override fun onPause() {
        super.onPause()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onDestroy() {
        super.onDestroy()
        this.fragmentDestroyed = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only when arguments were set, as newInstance does; otherwise every field keeps its
        // default and the action bar is not configured.
        arguments?.let {
            pdfId = it.getString(PDF_ID)
            docType = it.getString(DOC_TYPE)
            docTitle = it.getString(DOC_TITLE)
            docUrl = it.getString(DOC_URL)
            page = it.getInt(DOC_PAGE)
            (activity as MainActivity).findViewById<CustomActionBar>(R.id.customActionBar)?.configureFavorite(
                docType,
                docTitle,
                docUrl,
                pdfId
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_p_d_f, container, false)

        this.pdfView = view.findViewById(R.id.pdfView)
        this.pdfPage = view.findViewById(R.id.pdfPage)

        context?.let {
            // The cached copy is keyed by pdfId: id abc gives the name abc.pdf, placed where
            // UtilFunctions.location puts it.
            val savedFile = File(UtilFunctions.location(it, pdfId + ".pdf"))
            // Only existence is checked, so any file already there is rendered without downloading
            // again.
            if (!savedFile.exists()) {
                downloadFile(it, docUrl!!, savedFile)
            } else {
                renderPdf(this.pdfView!!, savedFile)
            }
        }

        return view
    }

    fun renderPdf(view: PDFView, file: File) {
        // A download finishing after onDestroy would otherwise load into a view that is no longer
        // shown.
        if (this.fragmentDestroyed) {
            return
        }
        view
            .fromFile(file)
            .defaultPage(page)
            .pageFitPolicy(FitPolicy.WIDTH)
            .enableDoubletap(true)
            .onPageChange { page: Int, pageCount: Int ->
                this.pdfPage?.let {
                    // The callback index is zero-based, so index 0 of a 12-page file shows as page
                    // 1 with the count read from the view.
                    it.text = getString(R.string.pdfPage, (page + 1), this.pdfView?.pageCount)
                }
            }
            .onLoad {
                this.pdfPage?.let {
                    // On load the label uses the start page passed to defaultPage, since no page
                    // change has been reported yet.
                    it.text = getString(R.string.pdfPage, (this.page + 1), this.pdfView?.pageCount)
                }
            }
            .load()
    }

    fun downloadFile(context: Context, url: String, file: File) {
        // Runs off the main thread. await blocks this coroutine until the file is written, then
        // the file is rendered on the main thread.
        GlobalScope.launch {
            try {

                val downloadDoc = UtilFunctions.downloadFileAsync(context, file.name, url)
                downloadDoc.await()

                // The file is complete once await returns; rendering touches the view, so it
                // switches to the main dispatcher.
                withContext(Dispatchers.Main) { renderPdf(pdfView!!, file) }

            } catch (e: Exception) {
                e.printStackTrace()
                // The dialog touches UI, so it is built on the main dispatcher, and only while the
                // screen is still there.
                GlobalScope.launch(Dispatchers.Main) {
                    if (fragmentDestroyed) return@launch

                    val dialogBuilder = AlertDialog.Builder(context)

                    dialogBuilder.setTitle(R.string.network_error)

                    dialogBuilder.setMessage(R.string.network_error_message)

                    // The dialog cannot be dismissed, so the user must pick retry or cancel.
                    dialogBuilder.setCancelable(false)

                    // Retry calls downloadFile again with the same arguments, which starts a new
                    // coroutine.
                    dialogBuilder.setPositiveButton(
                        R.string.retry,
                        DialogInterface.OnClickListener { dialog, id ->
                            downloadFile(context, url, file)
                        })

                    dialogBuilder.setNegativeButton(
                        R.string.cancel,
                        DialogInterface.OnClickListener { dialog, id ->
                            (activity as MainActivity).onBackPressed()
                        })

                    val alert = dialogBuilder.create()

                    alert.show()

                }
            }
        }
    }

    companion object {
        /**
         * Storing every value in arguments lets onCreate read them again when the system recreates
         * the fragment.
         */
        @JvmStatic
        fun newInstance(pdfId: String, docType: String, docTitle: String, docUrl: String, page: Int = 0) =
            PDFFragment().apply {
                arguments = Bundle().apply {
                    putString(PDF_ID, pdfId)
                    putString(DOC_TYPE, docType)
                    putString(DOC_TITLE, docTitle)
                    putString(DOC_URL, docUrl)
                    putInt(DOC_PAGE, page)
                }
            }
    }
}
