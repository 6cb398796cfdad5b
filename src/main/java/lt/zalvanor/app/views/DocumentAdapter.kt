/*
 * Shows a mixed list of content blocks and references in a RecyclerView. Every row uses one item
 * layout, and each bind shows one child view and hides the others. onBindViewHolder checks each
 * entry's runtime type and picks the matching bind overload; entries of any other type are left
 * unbound. HTML link taps open a test screen or an outside viewer, references open a PDF fragment
 * or a URL, and images come from a local file that is downloaded first when missing. Because
 * holders are recycled, each bind resets the margin, visibility and image left by the previous
 * item.
 */
package lt.zalvanor.app.views

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import androidx.room.Room
import lt.zalvanor.app.R
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.database.AppDatabase
import lt.zalvanor.app.database.models.FirestoreObject
import lt.zalvanor.app.fragments.PDFFragment
import lt.zalvanor.app.fragments.TestFragment
import lt.zalvanor.app.utils.Constants
import lt.zalvanor.app.utils.UtilFunctions
import org.sufficientlysecure.htmltextview.HtmlTextView
import org.sufficientlysecure.htmltextview.OnClickATagListener

/**
 * list holds FirestoreObject.Blocks and FirestoreObject.References entries in display order;
 * context and activity are passed to every bind so click handlers can open screens.
 */
class DocumentAdapter(
        private val context: Context,
        private val activity: MainActivity,
        private var list: ArrayList<Any>
        ) :
        RecyclerView.Adapter<DocumentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ViewHolder(layoutInflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(list[position] is FirestoreObject.Blocks) {
            holder.bind(context, activity, list[position] as FirestoreObject.Blocks)
        } else if (list[position] is FirestoreObject.References) {
            // The extra top margin marks the first reference after a non-reference item: for
            // [Block, Ref, Ref], position 1 gets true and position 2 gets false, and a reference
            // at position 0 never gets it.
            holder.bind(context, activity, list[position] as FirestoreObject.References, position != 0 && list[position - 1] !is FirestoreObject.References)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The child views are looked up once in init and kept nullable, so every later use goes
     * through ?.
     */
    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_block, parent, false)) {

        private var rootContainer: RelativeLayout? = null
        private var htmlText: HtmlTextView? = null
        private var image: ImageView? = null
        private var imageContainer: CardView? = null
        private var listItem: ListItem? = null

        init {
            rootContainer = itemView.findViewById(R.id.rootContainer)
            htmlText = itemView.findViewById(R.id.htmlText)
            image = itemView.findViewById(R.id.image)
            imageContainer = itemView.findViewById(R.id.imageContainer)
            listItem = itemView.findViewById(R.id.listItem)
        }

        fun bind(context: Context, activity: MainActivity, item: FirestoreObject.References, moreMargin: Boolean) {
            listItem?.visibility = View.VISIBLE

            // The margin is written for both outcomes because a reused holder may still carry the
            // value from its last bind.
            val params = rootContainer?.layoutParams as RecyclerView.LayoutParams
            params.topMargin = if(moreMargin) UtilFunctions.toPx(24) else 0
            rootContainer?.layoutParams = params

            htmlText?.visibility = View.GONE
            imageContainer?.visibility = View.GONE

            listItem?.setText(item.name)
            listItem?.setType(item.type)
            // Only the PDF and link types react to taps; for PDFs the name is passed both as the
            // fragment's title arguments and as the screen title.
            listItem?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    if(item.type == Constants.REFERENCE_TYPE_PDF) {
                        activity.openFragment(PDFFragment.newInstance(item.pdfId, item.name, item.name, item.publicUrl), item.name, -1, false)
                    } else if(item.type == Constants.REFERENCE_TYPE_LINK) {
                        UtilFunctions.openUrl(context, item.url)
                    }
                }
            })
        }

        fun bind(context: Context, activity: MainActivity, item: FirestoreObject.Blocks) {
            listItem?.visibility = View.GONE
            // A holder that showed a reference may still carry its extra top margin.
            (rootContainer?.layoutParams as RecyclerView.LayoutParams).topMargin = 0

            if(item.type == Constants.BLOCK_TYPE_HTML) {
                htmlText?.visibility = View.VISIBLE
                htmlText?.setHtml(item.content)
                htmlText?.setOnClickATagListener(object: OnClickATagListener {
                    override fun onClick(widget: View?, spannedText: String?, href: String?): Boolean {
                        // Only this exact href opens the test screen; every other href goes to the
                        // system viewer below.
                        if (href == "#testas1") {
                            // The database is built on each tap and closed right after the single
                            // query, because the loaded menu row no longer needs it.
                            val db = Room.databaseBuilder(context, AppDatabase::class.java, Constants.DATABASE).allowMainThreadQueries().build()

                            var menu = db.menu().getByType(Constants.TYPE_TESTS)
                            db.close()
                            if (menu != null && menu.items != null) {
                                // The menu's items field holds JSON for a list of FirestoreObject;
                                // only the first entry's test is serialized back to JSON for
                                // TestFragment, and an empty list opens nothing.
                                var list = Gson().fromJson<ArrayList<FirestoreObject>>(menu.items, object : TypeToken<ArrayList<FirestoreObject>>() {}.type)
                                if (list.size > 0) {
                                    var test = Gson().toJson(list[0].test)
                                    activity.openFragment(TestFragment.newInstance(test), context.getString(R.string.test), -1, false)
                                }
                            }
                        } else {
                            try {
                                // Any exception from parsing the href or starting an activity for
                                // it is printed and swallowed, so a bad link does nothing.
                                var intent = Intent(Intent.ACTION_VIEW, Uri.parse(href));
                                context.startActivity(intent);
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        return true
                    }
                })

                imageContainer?.visibility = View.GONE
            } else if(item.type == Constants.BLOCK_TYPE_IMAGE) {
                htmlText?.visibility = View.GONE
                imageContainer?.visibility = View.VISIBLE

                // Only the last path segment names the local file, so content with the path
                // /images/pic.png is stored as pic.png.
                var uri = URI(item.content)
                var fileName = File(uri.path).name

                // Use the locally stored copy, or download it first
                var file = File(UtilFunctions.location(context, fileName))
                // A reused holder drops the image it showed, and the tag tells a late load which
                // file the holder shows now.
                image?.setImageDrawable(null)
                image?.tag = file
                if(file.exists()) {
                    loadImage(image, file)
                } else {
                    // The download runs off the main thread, and the file is shown only when the
                    // awaited result is true; otherwise the image stays empty.
                    GlobalScope.async {
                        if(UtilFunctions.getBitmapAsync(context, fileName, item.content).await()) {
                            loadImage(image, file)
                        }
                    }
                }
            }
        }

        /**
         * Decodes the file in a background coroutine and then switches to the main thread to show
         * it; the tag check drops the result if the holder was rebound to another file in the
         * meantime.
         */
        private fun loadImage(image: ImageView?, file: File) {
            GlobalScope.async {
                val bmp = BitmapFactory.decodeFile(file.absolutePath)

                // ImageView changes must happen on the main thread, and only while the holder
                // still shows this file.
                GlobalScope.launch(Dispatchers.Main) {
                    if (image?.tag != file) return@launch
                    image?.setImageBitmap(bmp)
                    image?.requestLayout()
                }
            }
        }
    }

}
