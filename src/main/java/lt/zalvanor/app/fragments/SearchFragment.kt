/*
 * Lists search results that come from the shared custom action bar. onCreateView registers a
 * listener on that bar, schedules focus on its input and inflates a list with an empty adapter.
 * Each search replaces the adapter's data on the main thread and shows or hides a "nothing found"
 * view.
 */
package lt.zalvanor.app.fragments

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import lt.zalvanor.app.R
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.database.models.objects.SearchItem
import lt.zalvanor.app.views.CustomActionBar
import lt.zalvanor.app.views.SearchAdapter

class SearchFragment : Fragment() {
    var searchAdapter: SearchAdapter? = null
    var nothingFound: LinearLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Focus is requested 100 ms later; by then the fragment may be detached, so the activity
        // is checked again.
        Handler().postDelayed({
            if (activity != null) {
                val customActionBar = (activity as MainActivity).findViewById<CustomActionBar>(R.id.customActionBar);
                customActionBar?.focusInput()
            }
        }, 100)

        (activity as MainActivity).findViewById<CustomActionBar>(R.id.customActionBar).setOnSearchListener(object : CustomActionBar.OnSearchListener {
            override fun onSearch(data: ArrayList<SearchItem>, query: String) {
                GlobalScope.launch(Dispatchers.Main) {
                    // The empty view appears only for a non-empty query with no items; an empty
                    // query with 0 items hides it.
                    if (query.isNotEmpty() && data.size == 0) {
                        nothingFound?.visibility = View.VISIBLE
                    } else {
                        nothingFound?.visibility = View.GONE
                    }
                    searchAdapter?.setData(data)
                    // The whole list is redrawn after setData replaces the items.
                    searchAdapter?.notifyDataSetChanged()

                }
            }
        });

        val view = inflater.inflate(R.layout.fragment_search, container, false)

        val listView = view.findViewById<RecyclerView>(R.id.listView);
        listView.layoutManager = LinearLayoutManager(this.activity)

        // The adapter starts empty and is filled only by the search listener.
        this.searchAdapter = SearchAdapter(listView.context, (activity as MainActivity), arrayListOf<SearchItem>())

        listView.adapter = this.searchAdapter

        this.nothingFound = view.findViewById<LinearLayout>(R.id.nothingFound)

        return view
    }

    override fun onResume() {
        super.onResume()
        // Keeps this screen in portrait.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            SearchFragment()
    }
}
