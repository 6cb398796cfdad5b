/*
 * Drives the feedback screen and reads the sent messages back from the data file, where each one
 * appears under "feedback" with its fields function and data.message. A failure is forced by
 * clearing the firestore.data property, and a retry succeeds once it is set again. Dialogs are
 * matched by their title, since an older dialog can still be the latest one.
 */
package lt.zalvanor.app

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.fragments.FeedbackFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackTest : AppTest() {
    /**
     * Parses the whole file on each call; when there is no "feedback" object, it returns an empty
     * list.
     */
    private fun messages() = JsonParser.parseString(data.readText()).asJsonObject.getAsJsonObject("feedback")
        ?.entrySet()?.map { it.value.asJsonObject.getAsJsonObject("fields") }.orEmpty()
        .map { it.get("function").asString to it.getAsJsonObject("data").get("message").asString }

    /**
     * Waits for FeedbackFragment to be on top and returns its root view.
     */
    private fun MainActivity.feedback(): View {
        waitFor("the feedback screen") { supportFragmentManager.fragments.last() is FeedbackFragment }
        return supportFragmentManager.fragments.last().requireView()
    }

    private fun MainActivity.feedbackFromMenu(): View {
        // Opens the screen from the drawer, where the first test uses the main screen's tile.
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.your_opinion, 0)
        return feedback()
    }

    // A sent message shows the thank-you dialog, reaches the function and empties the field.
    private fun assertSentAndCleared(field: EditText, message: String) {
        dialog("Thank you!")
        // Exactly one entry means a send writes one message.
        assertEquals(listOf("groupAllEnvironments-sendFeedback" to message), messages())
        assertEquals("", field.text.toString())
    }

    /**
     * Requires both the title and isShowing, because a dismissed dialog can stay the latest one.
     */
    private fun dialog(title: String): AlertDialog {
        waitFor("the '$title' dialog") {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog?.isShowing == true && shadowOf(dialog).title == title
        }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun feedbackIsSentWithLineBreaksAndAnEmptyFieldOnlyToasts() {
        val activity = launch()
        activity.findViewById<View>(R.id.main_your_opinion).performClick()
        val view = activity.feedback()
        assertEquals("Your opinion", activity.barTitle())

        view.findViewById<View>(R.id.sendFeedback).performClick()
        // An empty field only shows a toast, and nothing is written.
        assertEquals("Please write something before sending.", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Any>(), messages())

        val field = view.findViewById<EditText>(R.id.editText)
        field.setText("Good guide\nThanks")
        view.findViewById<View>(R.id.sendFeedback).performClick()
        // The line break reaches the function as <br>.
        assertSentAndCleared(field, "Good guide<br>Thanks")
    }

    @Test
    fun failedFeedbackKeepsTheTextAndRetrySendsIt() {
        val activity = launch()
        val view = activity.feedbackFromMenu()
        val field = view.findViewById<EditText>(R.id.editText)
        field.setText("Hello")

        // With the property cleared, the send fails.
        System.clearProperty("firestore.data")
        view.findViewById<View>(R.id.sendFeedback).performClick()
        val error = dialog("Sending failed")
        // The text is kept after a failure, so a retry can resend it.
        assertEquals("Hello", field.text.toString())

        System.setProperty("firestore.data", data.path)
        // The positive button retries with the kept text, and the restored property now lets it
        // through.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertSentAndCleared(field, "Hello")
    }

    @Test
    fun feedbackSentJustBeforeLeavingTheScreenShowsNoDialog() {
        val activity = launch()
        val view = activity.feedbackFromMenu()
        view.findViewById<EditText>(R.id.editText).setText("Bye")
        view.findViewById<View>(R.id.sendFeedback).performClick()
        // Leaves before the send's result is handled, then idles so that the result arrives while
        // the screen is gone.
        activity.onBackPressed()
        activity.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        // The message is still written, but no dialog is shown.
        assertEquals(listOf("groupAllEnvironments-sendFeedback" to "Bye"), messages())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
