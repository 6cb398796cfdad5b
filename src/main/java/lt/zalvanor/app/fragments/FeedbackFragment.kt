/*
 * Collects typed feedback and sends it to the callable cloud function
 * "groupAllEnvironments-sendFeedback". onCreateView binds the text field, send button and progress
 * view, and wires the button to sendMessage. sendMessage shows the progress view and makes the
 * call. On success it hides the progress view, clears the text and shows a dialog; on failure it
 * hides the progress view and offers a retry, which runs sendMessage again.
 */
package lt.zalvanor.app.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.functions.FirebaseFunctions
import lt.zalvanor.app.R

class FeedbackFragment : Fragment() {

    /**
     * These three are set in onCreateView; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var editText:EditText
    lateinit var sendFeedback:RelativeLayout
    lateinit var progress:RelativeLayout

    companion object {
        @JvmStatic
        fun newInstance(): FeedbackFragment {
            return FeedbackFragment().apply {
                // The bundle stays empty, since newInstance takes no parameters.
                arguments = Bundle().apply {
                }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_feedback, container, false)
        editText = view.findViewById(R.id.editText)
        sendFeedback = view.findViewById(R.id.sendFeedback)
        progress = view.findViewById(R.id.progress)

        sendFeedback.setOnClickListener {
            sendMessage()
        }

        return view
    }

    private fun sendMessage() {

        // Only an empty field is refused, so text of only spaces or line breaks is still sent.
        if (editText.text.isNotEmpty()) {

            progress.visibility = View.VISIBLE

            // For example, "a\nb" is sent as "a<br>b".
            val params: MutableMap<String, Any> = HashMap()
            // Line breaks are sent as HTML breaks
            params["message"] = editText.text.toString().replace(Regex("[\n]"), "<br>")

            // The progress view stays visible until one of the listeners below hides it.
            FirebaseFunctions.getInstance()
                    .getHttpsCallable("groupAllEnvironments-sendFeedback")
                    .call(params)
                    .addOnSuccessListener { res ->

                        progress.visibility = View.GONE

                        // The text is cleared only on success, so after a failure it stays in the
                        // field for a retry.
                        editText.text.clear()

                        // The screen may have been left before the answer came; then no dialog shows.
                        val dialog = AlertDialog.Builder(context ?: return@addOnSuccessListener)
                        dialog.setTitle(R.string.feedback_success_title)
                        dialog.setMessage(R.string.feedback_success_message)
                        dialog.setCancelable(false)
                        dialog.setPositiveButton(R.string.close) { _, _ -> }
                        dialog.create().show()
                    }
                    .addOnFailureListener { exception ->

                        exception.printStackTrace()

                        progress.visibility = View.GONE

                        val dialog = AlertDialog.Builder(context ?: return@addOnFailureListener)
                        dialog.setTitle(R.string.feedback_error_title)
                        dialog.setMessage(R.string.feedback_error_message)
                        dialog.setCancelable(false)
                        // Retry rereads the field, so any edits made while the dialog was open are
                        // what gets sent.
                        dialog.setPositiveButton(R.string.retry) { _, _ -> sendMessage() }
                        dialog.setNegativeButton(R.string.cancel) { _, _ -> }
                        dialog.create().show()
                    }

        } else {
            // When the field is empty, no call is made and only a short toast shows.
            Toast.makeText(context, R.string.type_something_feedback, Toast.LENGTH_SHORT).show()
        }
    }
}
