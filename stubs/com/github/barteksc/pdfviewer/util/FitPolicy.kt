/*
 * Stand-in for the PDF viewer library's page fit policy (the library is not served by a registry).
 */
package com.github.barteksc.pdfviewer.util

enum class FitPolicy { WIDTH }
