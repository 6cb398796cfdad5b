/*
 * Row view that shows a text label between a leading type icon and a trailing action icon. The
 * initial label and trailing icon come from XML attributes and can later be changed through
 * setText and setType.
 */
package lt.zalvanor.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import lt.zalvanor.app.R
import lt.zalvanor.app.utils.Constants

class ListItem(context: Context,attrs: AttributeSet) :LinearLayout(context, attrs) {
    var textView: TextView? = null
    var imageView: ImageView? = null
    var startImageView : ImageView? = null

    init {
        inflate(context, R.layout.list_item, this)

        textView = findViewById(R.id.text)
        imageView = findViewById(R.id.icon)
        startImageView = findViewById(R.id.iconStart)

        // The trailing icon is replaced only when the attribute supplies one; otherwise the
        // layout's own icon stays. recycle must run after the reads.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.ListItem)
        textView?.text = attributes.getString(R.styleable.ListItem_listItemText)
        val drawable = attributes.getDrawable(R.styleable.ListItem_listItemIcon)
        if(drawable != null) imageView?.setImageDrawable(drawable)
        attributes.recycle()
    }

    fun setText(text: String) {
        textView?.text = text
    }

    /**
     * The start icon is made visible first, so a reused row that an unknown type had hidden shows
     * it again; for other types only the start icon is hidden, and the trailing icon keeps its
     * last drawable.
     */
    fun setType(type: String) {
        startImageView?.visibility = View.VISIBLE

        if(type == Constants.REFERENCE_TYPE_LINK) {
            startImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_type_url))
            imageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_action_open_url))
        } else if(type == Constants.REFERENCE_TYPE_PDF) {
            startImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_type_pdf))
            imageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_button_right))
        } else {
            startImageView?.visibility = View.GONE
        }
    }
}
