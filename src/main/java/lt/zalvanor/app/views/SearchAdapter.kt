/*
 * Shows search results in a RecyclerView list and opens the matching screen when a result is
 * tapped. The adapter holds the current result list, creates one holder per visible row from the
 * item_search layout, and hands each row its SearchItem to bind. Binding fills the title, a
 * highlighted snippet built from the item's query and text, and a PDF or document icon. It then
 * attaches a tap handler that hides the keyboard and asks MainActivity to open a PDFFragment or a
 * DocumentFragment.
 */
package lt.zalvanor.app.views

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import lt.zalvanor.app.R
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.database.models.objects.SearchItem
import lt.zalvanor.app.fragments.DocumentFragment
import lt.zalvanor.app.fragments.PDFFragment
import lt.zalvanor.app.utils.Constants
import lt.zalvanor.app.utils.UtilFunctions

class SearchAdapter(
        private val context: Context,
        private val activity: MainActivity,
        private var list: ArrayList<SearchItem>
) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

    /**
     * Swaps the list that onBindViewHolder and getItemCount read; the caller's list object is kept
     * as given.
     */
    fun setData(items: ArrayList<SearchItem>)  {
        this.list = items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position indexes the current list, so it must stay below getItemCount.
        val item = list[position]
        holder.bind(context, activity, item)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(
            inflater: LayoutInflater, parent: ViewGroup
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_search, parent, false)) {
        /**
         * Views are looked up once per holder and reused across binds; the safe calls skip any
         * view the layout lacks.
         */
        private val title: TextView? = itemView?.findViewById(R.id.title)
        private val iconType: ImageView? = itemView?.findViewById(R.id.iconType)
        private val rootContainer: RelativeLayout? = itemView?.findViewById(R.id.rootContainer)
        private val description: TextView? = itemView?.findViewById(R.id.description)


        fun bind(context: Context, activity: MainActivity, item: SearchItem) {
            title?.text = item.title
            description?.text = UtilFunctions.getSpannableSearchResult(context, item.query, item.text)

            // Any type other than Constants.TYPE_PDF gets the document icon, and the same test
            // picks the screen opened on tap.
            if (item.type == Constants.TYPE_PDF) {
                iconType?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_type_pdf))
            } else {
                iconType?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_type_doc))
            }

            // The listener is set again on each bind, so a recycled row opens the item it shows
            // now.
            rootContainer?.setOnClickListener {
                UtilFunctions.hideKeyboard(activity, context)
                if (item.type == Constants.TYPE_PDF) {
                    // The PDF screen gets the item's pdfId, url and page, with item.title passed
                    // for two of its arguments and as the title given to openFragment.
                    activity.openFragment(PDFFragment.newInstance(item.pdfId, item.title, item.title, item.url, item.page), item.title, -1, false)
                } else {
                    activity.openFragment(DocumentFragment.newInstance(item.docType, item.title), item.title, -1, false)
                }
            }
        }
    }
}
