/*
 * Holds stateless helpers that map menu ids and type strings to document types and titles, build
 * highlighted search snippets, download URLs into the external cache directory, open links,
 * convert dp to pixels and show or hide the soft keyboard. The search helper runs both query and
 * text through replaceChars, so matching ignores case and Lithuanian diacritics. Both download
 * helpers write to the path built by location, so a caller reads the file back with the same
 * fileName. Downloads run on GlobalScope and are not cancelled with any screen.
 */
package lt.zalvanor.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import lt.zalvanor.app.R
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

object UtilFunctions {

    /**
     * Menu entries and main-screen entries share a type, so each pair of ids maps to one constant.
     * Any other id gives null, which callers must handle.
     */
    fun documentType(type: Int) = when (type) {
        R.id.guidelines_for_organizations, R.id.main_guidelines_for_organizations -> Constants.TYPE_ORGANIZATIONS_GUIDELINES
        R.id.guidelines_for_people, R.id.main_guidelines_for_people -> Constants.TYPE_PEOPLE_GUIDELINES
        R.id.information_in_english, R.id.main_information_in_english -> Constants.TYPE_INFORMATION_IN_ENGLISH
        R.id.saved_documents -> Constants.TYPE_SAVED_DOCUMENTS
        R.id.useful_links -> Constants.TYPE_USEFUL_LINKS
        R.id.tests -> Constants.TYPE_TESTS
        else -> null
    }

    /**
     * Only the two guideline types have a title here, and every other id gives null.
     */
    fun documentTitle(context: Context, type: Int) = when (type) {
        R.id.guidelines_for_organizations, R.id.main_guidelines_for_organizations -> context.resources.getString(R.string.for_organizations)
        R.id.guidelines_for_people, R.id.main_guidelines_for_people -> context.resources.getString(R.string.for_people)
        else -> null
    }

    /**
     * Lowercases first so only lowercase letters need mapping, e.g. "Šaltinis" becomes "saltinis".
     * Each replacement swaps one character for one, which keeps indices found in the result usable
     * on the original text as long as lowercasing keeps the length.
     */
    fun replaceChars(string: String): String {
        var newString = string.toLowerCase()
        newString = newString.replace("[ą]".toRegex(), "a")
        newString = newString.replace("[č]".toRegex(), "c")
        newString = newString.replace("[ę]".toRegex(), "e")
        newString = newString.replace("[ė]".toRegex(), "e")
        newString = newString.replace("[į]".toRegex(), "i")
        newString = newString.replace("[š]".toRegex(), "s")
        newString = newString.replace("[ų]".toRegex(), "u")
        newString = newString.replace("[ū]".toRegex(), "u")
        newString = newString.replace("[ž]".toRegex(), "z")
        return newString
    }

    /**
     * Characters kept on each side of the match before the text is cut and marked with "...".
     */
    private const val QUERY_CUT_LENGTH = 50

    /**
     * Highlights only the first match, in bold and colorPrimaryDark, then trims the text around
     * it. The span length is the raw query's length. The context may be null only when the query
     * is null or empty, because otherwise the non-null assertions throw.
     */
    fun getSpannableSearchResult(
        context: Context?,
        query: String?,
        fullString: String
    ): SpannableStringBuilder {
        var spannableString = SpannableStringBuilder(fullString)
        if (!query.isNullOrEmpty()) {
            val myCustomTypeface = ResourcesCompat.getFont(context!!, R.font.open_sans_bold)!!

            val normalizedString = replaceChars(fullString).toLowerCase()
            val querySearch = normalizedString.indexOf(replaceChars(query))
            // With no match the full text comes back unstyled and uncut.
            if (querySearch < 0) return spannableString

            spannableString.setSpan(
                CustomTypeFaceSpan("", myCustomTypeface),
                querySearch,
                querySearch + query.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            spannableString.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.colorPrimaryDark
                    )
                ),
                querySearch,
                querySearch + query.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )

            // The tail is cut before the head so the match indices still hold. For example, with a
            // 300-character text, a match at 120 and a query of length 5, 125 + 50 = 175 < 300, so
            // characters 175 to 300 become "...". Then 120 > 50, so characters 0 to 70 become
            // "...".
            if (querySearch + query.length + QUERY_CUT_LENGTH < fullString.length) {
                spannableString.delete(
                    querySearch + query.length + QUERY_CUT_LENGTH,
                    fullString.length
                )
                spannableString.append("...")
            }

            if (querySearch > QUERY_CUT_LENGTH) {
                spannableString.delete(0, querySearch - QUERY_CUT_LENGTH)
                spannableString = spannableString.insert(0, "...")
            }
        }
        return spannableString
    }

    /**
     * The path lies in the app's external cache directory, which both download helpers write to.
     */
    fun location(context: Context, fileName: String) =
        "${context.externalCacheDir}/$fileName"

    /**
     * Returns a Deferred that yields true after a full copy and false on any IOException,
     * including an HTTP error status, which makes HttpURLConnection's input stream throw.
     */
    fun getBitmapAsync(context: Context, fileName: String, src: String?) =
        GlobalScope.async {
            var urlConnection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                urlConnection = URL(src).openConnection() as HttpURLConnection
                urlConnection.doInput = true
                urlConnection.connect()
                inputStream = urlConnection.inputStream
                outputStream = FileOutputStream(
                    location(
                        context,
                        fileName
                    )
                )
                // Copies in 4096-byte chunks until read returns -1. Only len bytes are written
                // each pass because the last chunk may be partial.
                val bytesArray = ByteArray(4096)
                var len: Int
                while (inputStream.read(bytesArray).also { len = it } != -1) {
                    outputStream.write(bytesArray, 0, len)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return@async false
            } finally {
                try {
                    outputStream?.close()
                    inputStream?.close()
                } catch (e: IOException) {
                }
                urlConnection?.disconnect()
            }
            return@async true
        }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. Any failure, such as no
     * app handling the URI, is printed and dropped.
     */
    fun openUrl(context: Context, url: String) {
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val b = Bundle()
            b.putBoolean("new_window", true)
            intent.putExtras(b)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The Deferred only ever yields true. A failure is thrown out of await() instead, and bytes
     * already written stay in the cache file.
     */
    fun downloadFileAsync(context: Context, fileName: String, fileUrl: String) =
        GlobalScope.async {
            var urlConnection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                val url = URL(fileUrl)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.connect()

                // Anything other than 200, such as 204 or 404, aborts with the code in the
                // message.
                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK)
                    throw Exception("Response code: " + urlConnection.responseCode)
                inputStream = urlConnection.inputStream
                outputStream = FileOutputStream(
                    location(
                        context,
                        fileName
                    )
                )
                val bytesArray = ByteArray(4096)
                var len: Int
                while (inputStream.read(bytesArray).also { len = it } != -1) {
                    outputStream.write(bytesArray, 0, len)
                }
            } finally {
                try {
                    outputStream?.close()
                    inputStream?.close()
                } catch (e: IOException) {
                }
                urlConnection?.disconnect()
            }
            return@async true
        }

    /**
     * Uses the system display density and truncates the result. For example, 16 dp at density 2.75
     * gives 44 px.
     */
    fun toPx(dp: Int) = (dp * Resources.getSystem().displayMetrics.density).toInt()

    /**
     * Does nothing when no view has focus. From API 26 on, the hide is posted to the focused view
     * so it runs after pending UI work. Earlier versions hide at once.
     */
    fun hideKeyboard(activity: Activity, context: Context) {
        val view = activity.currentFocus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val imm = context.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager

            if (view != null) {
                view.post {
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                    imm.hideSoftInputFromInputMethod(view.windowToken, 0)
                }
            }
        } else if (view != null) {
            val imm = activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager

            imm.hideSoftInputFromWindow(view.windowToken, 0)
            imm.hideSoftInputFromInputMethod(view.windowToken, 0)
        }
    }

    fun showKeyboard(context: Context) {
        val imm = context.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        // This toggles, so calling it while the keyboard is shown hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * An unknown type gives an empty string, whereas documentTitle gives null.
     */
    fun getTitle(context: Context, type: String) = when (type) {
        Constants.ORGANIZATIONS_GUIDELINES -> context.getString(R.string.guidelines_for_organizations)
        Constants.PEOPLE_GUIDELINES -> context.getString(R.string.guidelines_for_people)
        Constants.DATA_PROCESSING -> context.getString(R.string.information_about_data_processing)
        Constants.ABOUT -> context.getString(R.string.about)
        Constants.GUIDELINES_ENGLISH -> context.getString(R.string.guidelinesen)
        Constants.DATA_SECURITY_BREACHES -> context.getString(R.string.data_security_breaches)
        Constants.DATA_PROTECTION_OFFICERS -> context.getString(R.string.data_security_officers)
        Constants.DATA_SUBJECT_RIGHTS -> context.getString(R.string.data_subject_rights)
        else -> ""
    }
}
