/*
 * Stand-in for the PDF viewer library's view, a renderer that is not served by a registry (its
 * fork needs Android-only native libraries). It draws no pages: load() reads the page count with
 * pdfbox and reports load, render and the opening page on the main thread; setPositionOffset
 * moves to the page at that offset and reports the scroll.
 */
package com.github.barteksc.pdfviewer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.github.barteksc.pdfviewer.listener.OnRenderListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var pageCount = 0
        private set
    private var currentPage = 0
    private var configurator: Configurator? = null

    fun fromFile(file: File) = Configurator(file)

    fun setPositionOffset(progress: Float) {
        val loaded = configurator ?: return
        val page = minOf((progress * pageCount).toInt(), pageCount - 1)
        loaded.onPageScroll?.onPageScrolled(page, progress)
        if (page != currentPage) {
            currentPage = page
            loaded.onPageChange?.onPageChanged(page, pageCount)
        }
    }

    // No page is drawn, so there is no zoom to reset or fit.
    fun resetZoom() {}

    fun fitToWidth(page: Int) {}

    inner class Configurator internal constructor(private val file: File) {
        private var defaultPage = 0
        private var onLoad: OnLoadCompleteListener? = null
        private var onRender: OnRenderListener? = null
        internal var onPageChange: OnPageChangeListener? = null
        internal var onPageScroll: OnPageScrollListener? = null

        fun defaultPage(page: Int) = apply { defaultPage = page }

        fun pageFitPolicy(policy: FitPolicy) = this

        fun enableDoubletap(enable: Boolean) = this

        fun onLoad(listener: OnLoadCompleteListener) = apply { onLoad = listener }

        fun onRender(listener: OnRenderListener) = apply { onRender = listener }

        fun onPageChange(listener: OnPageChangeListener) = apply { onPageChange = listener }

        fun onPageScroll(listener: OnPageScrollListener) = apply { onPageScroll = listener }

        fun load() {
            val pages = PDDocument.load(file).use { it.numberOfPages }
            Handler(Looper.getMainLooper()).post {
                // Like the library, which recycles a view taken off its window, a view no longer
                // shown reports nothing.
                if (!isAttachedToWindow) return@post
                configurator = this
                pageCount = pages
                currentPage = defaultPage
                onLoad?.loadComplete(pages)
                onRender?.onInitiallyRendered(pages)
                onPageChange?.onPageChanged(defaultPage, pages)
            }
        }
    }
}
