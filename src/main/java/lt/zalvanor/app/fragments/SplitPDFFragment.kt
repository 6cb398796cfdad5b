/*
 * Shows two PDFs side by side, one built from the "gdpr" entry (the English file) and one from the
 * "bdar" entry (the Lithuanian file), each in a compact view and a full-size view. onCreateView
 * binds the views and registers a back-stack listener. It then reads a menu item from Room on a
 * background coroutine, parses its JSON list and picks the two entries. If either file is missing
 * it is downloaded first, and setupViews then runs on the main thread. The four PDF views scroll
 * together through the shared lastOffset and dontCallScrollListener fields, and fragmentDestroyed
 * stops coroutines that finish late from touching the views.
 */
package lt.zalvanor.app.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.room.Room

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import lt.zalvanor.app.R
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.database.AppDatabase
import lt.zalvanor.app.database.models.FirestoreObject
import lt.zalvanor.app.database.models.MenuItems
import lt.zalvanor.app.utils.Constants
import lt.zalvanor.app.utils.UtilFunctions

class SplitPDFFragment : Fragment() {
    /**
     * Set only in onDestroy; setupViews and the error-dialog coroutine check it before using views
     * or context.
     */
    private var fragmentDestroyed = false

    /**
     * Last positive offset scrolled in any of the four views; onRender re-applies it, so a view
     * that renders later lines up with the others.
     */
    private var lastOffset: Float? = null
    /**
     * Re-entrancy guard: setPositionOffset on the other views fires their own onPageScroll, which
     * would otherwise push the offset back and forth.
     */
    private var dontCallScrollListener = false

    private var isZoomed = false
    private var pdfPager: RelativeLayout? = null
    private var pdfPage: TextView? = null

    private var rotationTip: LinearLayout? = null
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    private var englishContainer: RelativeLayout? = null
    private var lithuanianContainer: RelativeLayout? = null

    private var englishPDFView: PDFView? = null
    private var lithuanianPDFView: PDFView? = null

    private var englishContainerFull: RelativeLayout? = null
    private var lithuanianContainerFull: RelativeLayout? = null

    private var englishPDFViewFull: PDFView? = null
    private var lithuanianPDFViewFull: PDFView? = null

    /**
     * Empty until the onCreateView coroutine assigns them; setupViews and downloadFiles read them
     * only after that assignment.
     */
    var fileEn: File = File("")
    var fileLt: File = File("")

    override fun onResume() {
        super.onResume()
        // Lets the screen rotate freely while this fragment is resumed, undoing the portrait lock
        // set in onPause.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }

    override fun onPause() {
        super.onPause()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Same visibility rule as at creation: the rotation tip is hidden in landscape and shown in
     * any other orientation.
     */
    fun orientationChanged(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rotationTip?.visibility = View.GONE
        } else {
            rotationTip?.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_split_p_d_f, container, false)

        rotationTip = view.findViewById(R.id.rotationTip)

        // Applies the rule to the orientation at creation time, so the tip is correct before any
        // orientation change arrives.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rotationTip?.visibility = View.GONE
        } else {
            rotationTip?.visibility = View.VISIBLE
        }

        englishContainer = view.findViewById(R.id.englishContainer)
        lithuanianContainer = view.findViewById(R.id.lithuanianContainer)

        englishPDFView = view.findViewById<PDFView>(R.id.englishPDFView)
        lithuanianPDFView = view.findViewById<PDFView>(R.id.lithuanianPDFView)

        pdfPager = view.findViewById(R.id.pdfPager)
        pdfPage = view.findViewById(R.id.pdfPage)

        englishContainerFull = view.findViewById(R.id.englishContainerFull)
        lithuanianContainerFull = view.findViewById(R.id.lithuanianContainerFull)

        englishPDFViewFull = view.findViewById<PDFView>(R.id.englishPDFViewFull)
        lithuanianPDFViewFull = view.findViewById<PDFView>(R.id.lithuanianPDFViewFull)

        view.findViewById<ImageButton>(R.id.englishContentExpand).setOnClickListener {
            zoomView("en")
        }

        view.findViewById<ImageButton>(R.id.lithuanianContentExpand).setOnClickListener {
            zoomView("lt")
        }

        view.findViewById<ImageButton>(R.id.englishContentExpandFull).setOnClickListener {
            resetView()
        }

        view.findViewById<ImageButton>(R.id.lithuanianContentExpandFull).setOnClickListener {
            resetView()
        }

        // Treats the last fragment in the manager's list as the top one. If that is this fragment
        // or a PDFFragment, sensor rotation is restored, since onPause forced portrait while
        // another screen was on top.
        backStackListener = FragmentManager.OnBackStackChangedListener {
            val fragments = fragmentManager?.fragments
            if (fragments != null) {
                val lastFragment = fragments[fragments.size - 1]

                if (lastFragment is SplitPDFFragment || lastFragment is PDFFragment) {
                    (activity ?: return@OnBackStackChangedListener).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                }
            }
        }
        fragmentManager?.addOnBackStackChangedListener(backStackListener!!)

        GlobalScope.launch {
            // Captures the context once; if the fragment is already detached, the coroutine does
            // nothing and no PDF is loaded.
            val context = context

            if (context != null) {
                // A separate database instance is opened for this single query and closed right
                // after it.
                val db =
                    Room
                        .databaseBuilder(context, AppDatabase::class.java, Constants.DATABASE)
                        .allowMainThreadQueries()
                        .build()

                // Asserts the row exists; its items field holds a JSON array parsed into
                // FirestoreObject entries.
                val item: MenuItems = db.menu().getByType(Constants.BDAR_GDPR_DATABASE)!!
                db.close()
                
                val itemObjects: ArrayList<FirestoreObject> =
                        Gson()
                                .fromJson(
                                        item.items,
                                        object : TypeToken<ArrayList<FirestoreObject>>() {}.type
                                )


                var lt: FirestoreObject? = null
                var en: FirestoreObject? = null

                // Each matching entry overwrites the previous one, so if several share a type, the
                // last one in the list is used; entries of other types are ignored.
                itemObjects.forEach {
                    if (it.type == "bdar") {
                        lt = it
                    } else if (it.type == "gdpr") {
                        en = it
                    }
                }

                // Each file name is the entry id plus ".pdf", e.g. id "x1" gives "x1.pdf" under
                // UtilFunctions.location.
                fileEn = File(UtilFunctions.location(context, "${en!!.id}.pdf"))
                fileLt = File(UtilFunctions.location(context, "${lt!!.id}.pdf"))

                // If either file is missing, downloadFiles fetches only the missing ones;
                // otherwise the views are set up at once on the main thread.
                if (!fileEn.exists() || !fileLt.exists()) {

                    downloadFiles(context, lt!!, en!!)

                } else {
                    withContext(Dispatchers.Main) { setupViews() }
                }
            }
        }

        return view
    }

    fun setupViews() {
        // This is reached from coroutines that can finish after the fragment is destroyed, when
        // the views are no longer in use.
        if(fragmentDestroyed){
            return
        }

        // Each view is loaded with its file and given the other three as followers, so scrolling
        // any one of the four moves all of them.
        setupPDFView(englishPDFView!!, fileEn, arrayListOf(lithuanianPDFView!!, englishPDFViewFull!!, lithuanianPDFViewFull!!))
        setupPDFView(lithuanianPDFView!!, fileLt, arrayListOf(englishPDFView!!, lithuanianPDFViewFull!!, englishPDFViewFull!!))
        setupPDFView(englishPDFViewFull!!, fileEn, arrayListOf(englishPDFView!!, lithuanianPDFView!!, lithuanianPDFViewFull!!))
        setupPDFView(lithuanianPDFViewFull!!, fileLt, arrayListOf(lithuanianPDFView!!, englishPDFView!!, englishPDFViewFull!!))
    }

    /**
     * Downloads run one after the other, the gdpr file first, each awaited. A failure in either
     * skips the rest and opens a dialog. Retry calls this method again, which re-checks existence,
     * so a file that already finished is not fetched twice.
     */
    fun downloadFiles(context: Context, bdarItem: FirestoreObject, gdprItem: FirestoreObject) {
        GlobalScope.launch {
            try {
                if (!fileEn.exists()) {
                    val deferred =
                            UtilFunctions.downloadFileAsync(
                                    context,
                                    "${gdprItem.id}.pdf",
                                    gdprItem.url
                            )

                    deferred.await()
                }

                if (!fileLt.exists()) {
                    val deferred =
                            UtilFunctions.downloadFileAsync(
                                    context,
                                    "${bdarItem.id}.pdf",
                                    bdarItem.url
                            )

                    deferred.await()
                }

                withContext(Dispatchers.Main) { setupViews() }
            } catch (ex: Exception) {
                ex.printStackTrace()
                // The dialog is built on the main thread and skipped if the fragment has been
                // destroyed.
                GlobalScope.launch(Dispatchers.Main) {
                    if (fragmentDestroyed) return@launch
                    val alertDialogBuilder = AlertDialog.Builder(context)
                    alertDialogBuilder.setTitle(R.string.network_error)
                    alertDialogBuilder.setMessage(R.string.network_error_message)
                    // Not cancelable, so the user must choose between retry and leaving the
                    // screen.
                    alertDialogBuilder.setCancelable(false)

                    alertDialogBuilder.setPositiveButton(
                            R.string.retry
                    ) { _: DialogInterface?, _: Int ->
                        downloadFiles(context, bdarItem, gdprItem)
                    }

                    alertDialogBuilder.setNegativeButton(
                            R.string.cancel
                    ) { _: DialogInterface?, _: Int ->
                        (activity as MainActivity).onBackPressed()
                    }

                    alertDialogBuilder.create().show()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the addOnBackStackChangedListener call in onCreateView.
        backStackListener?.let { fragmentManager?.removeOnBackStackChangedListener(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        fragmentDestroyed = true
    }

    /**
     * Leaves zoom mode: hides the pager, resets zoom on both full views and hides their containers
     * with INVISIBLE, which keeps them in the layout.
     */
    private fun resetView() {
        pdfPager?.visibility = View.GONE
        isZoomed = false

        englishPDFViewFull?.resetZoom()
        lithuanianPDFViewFull?.resetZoom()

        englishContainerFull?.visibility = View.INVISIBLE
        lithuanianContainerFull?.visibility = View.INVISIBLE
    }

    /**
     * "en" shows the English full container; any other value shows the Lithuanian one.
     */
    private fun zoomView(type: String) {
        pdfPager?.visibility = View.VISIBLE
        isZoomed = true

        if (type == "en") {
            englishContainerFull?.visibility = View.VISIBLE
            lithuanianContainerFull?.visibility = View.INVISIBLE
        } else {
            englishContainerFull?.visibility = View.INVISIBLE
            lithuanianContainerFull?.visibility = View.VISIBLE
        }
    }

    private fun setupPDFView(pdfView: PDFView, input: File, otherViews: ArrayList<PDFView?>) {
        pdfView
            .fromFile(input)
            .pageFitPolicy(FitPolicy.WIDTH)
            .onPageScroll { _, positionOffset ->
                if(positionOffset > 0 && !dontCallScrollListener) {
                    // To prevent infinite recursion
                    dontCallScrollListener = true

                    otherViews.forEach {
                        it?.setPositionOffset(positionOffset)
                    }

                    // To prevent infinite recursion
                    dontCallScrollListener = false

                    lastOffset = positionOffset
                }
            }
            .onRender { _ ->

                if(lastOffset != null) {
                    pdfView.setPositionOffset(lastOffset!!)
                }
            }
            .onLoad {
                // Fits page 0 to the width once loaded and resets the shared label to page 1 of
                // this document's page count.
                pdfView.fitToWidth(0)
                pdfPage?.text = getString(R.string.pdfPage, 1, pdfView.pageCount)
            }
            .onPageChange { page, pageCount ->
                pdfPage?.text = getString(R.string.pdfPage, page + 1, pageCount)
            }
            .enableDoubletap(false)
            .load()
    }

    companion object {
        @JvmStatic
        fun newInstance() = SplitPDFFragment()
    }
}
