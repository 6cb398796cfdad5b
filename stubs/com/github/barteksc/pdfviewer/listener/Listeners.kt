/*
 * Stand-in for the PDF viewer library's listeners (the library is not served by a registry).
 */
package com.github.barteksc.pdfviewer.listener

fun interface OnLoadCompleteListener {
    fun loadComplete(nbPages: Int)
}

fun interface OnRenderListener {
    fun onInitiallyRendered(nbPages: Int)
}

fun interface OnPageChangeListener {
    fun onPageChanged(page: Int, pageCount: Int)
}

fun interface OnPageScrollListener {
    fun onPageScrolled(page: Int, positionOffset: Float)
}
