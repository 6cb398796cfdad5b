/*
 * Stand-in for the HtmlTextView library view (not served by a registry): a TextView that renders
 * HTML through android.text.Html with tappable links; each tap goes to the OnClickATagListener,
 * and to the link's own handling when the listener does not take it.
 */
package org.sufficientlysecure.htmltextview

import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

interface OnClickATagListener {
    fun onClick(widget: View?, spannedText: String?, href: String?): Boolean
}

class HtmlTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    private var onClickATagListener: OnClickATagListener? = null

    fun setOnClickATagListener(listener: OnClickATagListener?) {
        onClickATagListener = listener
    }

    fun setHtml(html: String) {
        val text = SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY))
        for (link in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(link)
            val end = text.getSpanEnd(link)
            val spannedText = text.subSequence(start, end).toString()
            text.removeSpan(link)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (onClickATagListener?.onClick(widget, spannedText, link.url) != true) link.onClick(widget)
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setText(text)
        movementMethod = LinkMovementMethod.getInstance()
    }
}
