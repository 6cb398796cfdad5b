/*
 * Builds a scrollable list of menu entries for one menu type read from the local Room database,
 * and routes each tap to a nested list, a test, a document, a PDF or an external URL. The type
 * arrives through the arguments that newInstance sets. onCreate reads it, onCreateView finds the
 * container views and then calls prepare, which loads the stored JSON item array, inflates one row
 * per item and attaches its click handler. For the saved-documents type, a favorite toggle on the
 * activity's action bar clears the rows and runs prepare again, and an empty result swaps the
 * scroll area for a nothing-found view.
 */
package lt.zalvanor.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.room.Room
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import lt.zalvanor.app.R
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.database.AppDatabase
import lt.zalvanor.app.database.models.FirestoreObject
import lt.zalvanor.app.utils.Constants
import lt.zalvanor.app.utils.UtilFunctions
import lt.zalvanor.app.views.CustomActionBar

/**
 * Bundle key that newInstance writes the menu type under and onCreate reads it back from.
 */
private const val TYPE = "TYPE"

/**
 * Fragment that renders list from different types of MenuItems
 *
 * @constructor Create empty List fragment
 */
class ListFragment : Fragment() {
    /**
     * Menu type taken from the arguments; while it is null, prepare draws nothing.
     */
    private var type: String? = null

    var rootContainer: LinearLayout? = null
    private var rootView: LinearLayout? = null

    /**
     * Parent that receives one inflated row per item; prepare only appends to it, so anything that
     * rebuilds the list must clear it first, as the favorite listener does.
     */
    private var mainContainer: LinearLayout? = null
    private var scrollContainer: ScrollView? = null
    /**
     * Shown instead of scrollContainer when the saved-documents list comes back empty; other types
     * leave both visibilities as the layout sets them.
     */
    private var nothingFound: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            // arguments was checked just above, so the forced unwrap cannot meet null; getString
            // returns null when no TYPE was stored.
            type = arguments!!.getString(TYPE)
            // Only the saved-documents list subscribes to the action bar's favorite toggle; other
            // types register nothing here.
            if (Constants.TYPE_SAVED_DOCUMENTS == type) {
                (activity as MainActivity).also {
                    val actionBar = it.findViewById<CustomActionBar>(R.id.customActionBar)
                    // Called through a safe call, so a layout without customActionBar simply skips
                    // registering the listener.
                    actionBar?.setFavoriteListener(
                        object : CustomActionBar.FavoriteToggleListener {
                            override fun onFavorite(state: Boolean) {
                                // The state argument is ignored: every toggle clears all rows and
                                // reloads from the database, because prepare only appends and
                                // would otherwise duplicate the rows.
                                mainContainer?.removeAllViews()
                                prepare()
                            }
                        })
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to container, since the fragment manager adds the returned
        // view itself.
        rootContainer = inflater.inflate(R.layout.fragment_list, container, false) as LinearLayout
        rootView = rootContainer?.findViewById(R.id.rootView)
        scrollContainer = rootContainer?.findViewById(R.id.scrollContainer)
        mainContainer = rootContainer?.findViewById(R.id.container)
        nothingFound = rootContainer?.findViewById(R.id.nothingFound)

        // prepare runs only after the view fields are set, because it writes to mainContainer,
        // nothingFound and scrollContainer through safe calls that would silently do nothing while
        // they are null.
        prepare()

        return rootContainer
    }

    fun prepare() {
        // Returns early when there is no type, and again below when the fragment has no context,
        // so an unattached fragment draws nothing.
        if (type == null) return
        (context ?: return).also { ctx ->
            val database = Room.databaseBuilder(ctx, AppDatabase::class.java, Constants.DATABASE)
                .allowMainThreadQueries()
                .build()

            // A new database is built, queried on the calling thread and closed on every call of
            // prepare; type is a mutable property, so it needs an explicit cast even after the
            // null check above.
            val itemsGroup = database.menu().getByType(type as String)
            // Nothing below touches the database, so it is closed as soon as the group has been
            // read.
            database.close()
            // A missing group or a null items string yields an empty list instead of an error;
            // malformed JSON in items still makes Gson throw.
            val items = if (itemsGroup?.items != null) {
                // The TypeToken keeps the generic element type at runtime, so Gson builds
                // FirestoreObject instances instead of generic maps.
                val listType = object : TypeToken<ArrayList<FirestoreObject?>?>() {}.type
                Gson().fromJson<ArrayList<FirestoreObject>>(itemsGroup.items, listType)
            } else ArrayList()

            // Empty-state switching happens only for saved documents: zero saved items shows
            // nothingFound and hides the scroll area, while any other type with zero items just
            // leaves the container empty.
            if (type == Constants.TYPE_SAVED_DOCUMENTS) {
                if (items.size == 0) {
                    nothingFound?.visibility = View.VISIBLE
                    scrollContainer?.visibility = View.GONE
                } else {
                    nothingFound?.visibility = View.GONE
                    scrollContainer?.visibility = View.VISIBLE
                }
            }

            for (item in items) {
                // Inflated with a null parent, so layout attributes on the row's root are not
                // applied, and addView later gives the row default layout params.
                val listItem = layoutInflater.inflate(R.layout.list_item, null)
                val text = listItem.findViewById<TextView>(R.id.text)
                text.text = item.title

                // Icons follow the item type: tests show a start icon and hide the trailing one,
                // URLs show a start icon and change the trailing one, PDFs show a start icon, and
                // documents show one only inside the saved-documents list; other types keep the
                // layout defaults.
                if (item.type == Constants.TYPE_TEST) {
                    val icon = listItem.findViewById<ImageView>(R.id.icon)
                    val iconStart = listItem.findViewById<ImageView>(R.id.iconStart)
                    iconStart.visibility = View.VISIBLE
                    icon.visibility = View.GONE

                    iconStart.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.icon_type_url))
                } else if (item.type == Constants.TYPE_URL) {
                    val icon = listItem.findViewById<ImageView>(R.id.icon)
                    val iconStart = listItem.findViewById<ImageView>(R.id.iconStart)
                    iconStart.visibility = View.VISIBLE

                    icon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.icon_action_open_url))
                    iconStart.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.icon_type_url))
                } else if (item.type == Constants.TYPE_PDF) {
                    val iconStart = listItem.findViewById<ImageView>(R.id.iconStart)
                    iconStart.visibility = View.VISIBLE

                    iconStart.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.icon_type_pdf))
                } else if (item.type == Constants.TYPE_DOCUMENT) {
                    if (type == Constants.TYPE_SAVED_DOCUMENTS) {
                        val iconStart = listItem.findViewById<ImageView>(R.id.iconStart)
                        iconStart.visibility = View.VISIBLE

                        iconStart.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.icon_type_doc))
                    }
                }

                // Each listener captures its own item, so a tap acts on the row it was built for;
                // item types outside the five branches below do nothing.
                listItem.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        when (item.type) {
                            Constants.TYPE_LIST -> {
                                // For a nested list, docType names the menu type that the child
                                // ListFragment loads.
                                val listType = item.docType
                                val fragment: Fragment = newInstance(listType)
                                (activity as MainActivity).findViewById<CustomActionBar>(R.id.customActionBar).setTitle(item.title)
                                (activity as MainActivity).titleStack.add(item.title)
                                // The title is set and pushed onto the activity's titleStack
                                // before the child is added over this fragment in flContent; add
                                // rather than replace keeps this list underneath, and the back
                                // stack entry is named after the item type.
                                fragmentManager?.beginTransaction()
                                    ?.add(R.id.flContent, fragment)
                                    ?.addToBackStack(item.type)
                                    ?.commit()
                            }
                            // The item's test is serialized back to JSON for TestFragment, with
                            // the fixed test string used as the title.
                            Constants.TYPE_TEST -> {
                                (activity as MainActivity).openFragment(
                                    TestFragment.newInstance(
                                        Gson().toJson(item.test)
                                    ),
                                    getString(R.string.test),
                                    -1,
                                    false
                                )
                            }
                            Constants.TYPE_DOCUMENT -> {
                                // When actionBarTitle is present it serves as both the fragment's
                                // title and the bar title; otherwise item.title is used for both.
                                if (item.actionBarTitle != null) {
                                    (activity as MainActivity).openFragment(
                                        DocumentFragment.newInstance(
                                            item.docType,
                                            item.actionBarTitle!!
                                        ),
                                        item.actionBarTitle!!,
                                        -1,
                                        false
                                    )
                                } else {
                                    (activity as MainActivity).openFragment(
                                        DocumentFragment.newInstance(
                                            item.docType,
                                            item.title
                                        ),
                                        item.title,
                                        -1,
                                        false
                                    )
                                }
                            }
                            Constants.TYPE_PDF -> {
                                // Same title choice as for documents; the PDF fragment also
                                // receives the item's id, docType and url.
                                if (item.actionBarTitle != null) {
                                    (activity as MainActivity).openFragment(
                                        PDFFragment.newInstance(
                                            item.id,
                                            item.docType,
                                            item.actionBarTitle!!,
                                            item.url
                                        ),
                                        item.actionBarTitle!!,
                                        -1,
                                        false
                                    )
                                } else {
                                    (activity as MainActivity).openFragment(
                                        PDFFragment.newInstance(
                                            item.id,
                                            item.docType,
                                            item.title,
                                            item.url
                                        ),
                                        item.title,
                                        -1,
                                        false
                                    )
                                }
                            }
                            Constants.TYPE_URL -> {
                                // URL items leave the fragment flow; the link goes to
                                // UtilFunctions.openUrl together with the application context.
                                UtilFunctions.openUrl(activity?.applicationContext!!, item.url)
                            }
                        }
                    }
                })

                // Rows are appended in the order of the JSON array.
                mainContainer?.addView(listItem)
            }
        }
    }

    /**
     * newInstance is the way to supply the type; a fragment built with the bare constructor has no
     * arguments, so onCreate leaves type null and nothing is listed.
     */
    companion object {
        @JvmStatic
        fun newInstance(type: String): ListFragment {
            return ListFragment().apply {
                arguments = Bundle().apply {
                    putString(TYPE, type)
                }
            }
        }
    }
}
