package lt.zalvanor.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import lt.zalvanor.app.R
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.database.AppDatabase
import lt.zalvanor.app.database.models.Document
import lt.zalvanor.app.database.models.FirestoreObject
import lt.zalvanor.app.utils.Constants
import lt.zalvanor.app.views.CustomActionBar
import lt.zalvanor.app.views.DocumentAdapter

// Fragment argument keys
private const val DOC_TYPE = "DOC_TYPE"
/**
 * The same keys are written in newInstance and read in onCreate.
 */
private const val DOC_TITLE = "DOC_TITLE"

class DocumentFragment : Fragment() {

    private var docType: String? = null
    private var docTitle: String? = null
    private var document: Document? = null
    var documentAdapter: DocumentAdapter? = null
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, document stays null.
        arguments?.let {
            docType = it.getString(DOC_TYPE)
            docTitle = it.getString(DOC_TITLE)

            // Set up the favorite state for this document in the action bar, which a recreated
            // activity restoring this fragment has not built yet
            (activity as MainActivity).findViewById<CustomActionBar>(R.id.customActionBar)
                ?.configureFavorite(docType, docTitle, null)

            // A database instance is built on every onCreate and closed once read. Main-thread
            // queries must be allowed because getByType runs synchronously here.
            val db = context?.let { ctx ->
                Room.databaseBuilder(
                    ctx, AppDatabase::class.java, Constants.DATABASE
                ).allowMainThreadQueries().build()
            }
            // newInstance always sets DOC_TYPE. The !! throws if the fragment is created without
            // it.
            document = db?.document()?.getByType(docType!!)
            db?.close()
        }


        // Reconfigure the favorite when this document is back on top of the back stack
        backStackListener = FragmentManager.OnBackStackChangedListener {
            // The last fragment in the list is taken as the one on top. The docType check means
            // only this document's own listener reconfigures the bar.
            fragmentManager?.fragments?.let { list ->
                val fragment = list[list.size-1]
                if (fragment is DocumentFragment && fragment.docType == docType) {
                    (activity as MainActivity).findViewById<CustomActionBar>(R.id.customActionBar)
                        .configureFavorite(docType, docTitle, null)
                }
            }
        }
        fragmentManager?.addOnBackStackChangedListener(backStackListener!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        backStackListener?.let { fragmentManager?.removeOnBackStackChangedListener(it) }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_document, container, false)
        view.let {
            val listView = it.findViewById<RecyclerView>(R.id.listView)
            val objects = ArrayList<Any>()

            val gson = Gson()
            // Blocks and references are stored as JSON text. The TypeToken keeps the generic
            // element type for Gson. A document that is not stored shows an empty list.
            val blocks: ArrayList<FirestoreObject.Blocks> = gson.fromJson<ArrayList<FirestoreObject.Blocks>>(
                    document?.blocks, object : TypeToken<ArrayList<FirestoreObject.Blocks>>() {}.type
            ) ?: ArrayList()
            val references: ArrayList<FirestoreObject.References> = gson.fromJson<ArrayList<FirestoreObject.References>>(
                    document?.references, object : TypeToken<ArrayList<FirestoreObject.References>>() {}.type
            ) ?: ArrayList()
            // Blocks are added before references, which fixes the order the adapter shows them in.
            blocks.forEach { block ->
                objects.add(block)
            }
            references.forEach { reference ->
                objects.add(reference)
            }

            listView.layoutManager = LinearLayoutManager(activity)
            documentAdapter = DocumentAdapter(listView.context, activity as MainActivity, objects)
            listView.adapter = documentAdapter
        }

        return view
    }

    companion object {
        /**
         * Creates a new instance of this fragment for the given document.
         *
         * @param docType Type of the document to show.
         * @param docTitle Title of the document.
         * @return A new instance of fragment DocumentFragment.
         */
        @JvmStatic
        fun newInstance(docType: String, docTitle: String) =
                DocumentFragment().apply {
                    // Arguments survive fragment recreation, unlike constructor parameters or
                    // plain fields.
                    arguments = Bundle().apply {
                        putString(DOC_TYPE, docType)
                        putString(DOC_TITLE, docTitle)
                    }
                }
    }
}
