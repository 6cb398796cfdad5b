/*
 * Helpers shared by tests that walk the screens. Each action idles the main looper afterwards, so
 * the assertions that follow see committed fragment transactions. activity must be set, usually by
 * launch(), before any helper runs.
 */
package lt.zalvanor.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import lt.zalvanor.app.activities.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Helpers for the tests that walk the app's screens (tall, so a document shows all its rows). */
@Config(qualifiers = "h2000dp")
abstract class ReadingTest : AppTest() {
    val ACCESS = "Guidelines on the right of access"
    lateinit var activity: MainActivity

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * A missing view fails the test at once, through the null assertion.
     */
    fun tap(view: View?) { view!!.performClick(); idle() }
    fun menu(id: Int) {
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }
    fun back() { activity.onBackPressed(); idle() }
    /**
     * The fragment on top is the last one in the manager's list.
     */
    fun top() = activity.supportFragmentManager.fragments.last()
    fun <T : View> view(id: Int): T = top().requireView().findViewById(id)
    fun bar(id: Int): View = activity.findViewById<View>(R.id.customActionBar).findViewById(id)
    fun children(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }
    /**
     * Only laid-out children are listed, which is why the tall screen qualifier is needed.
     */
    fun rows() = children(view(R.id.container))
    fun items() = children(view(R.id.listView))
    /** The reference row of the open document with that name. */
    fun reference(name: String) = items().map { it.findViewById<View>(R.id.listItem) }
        .first { it.visibility == View.VISIBLE && it.findViewById<TextView>(R.id.text).text == name }
    /**
     * The texts of the rows, in order.
     */
    fun texts() = rows().map { it.findViewById<TextView>(R.id.text).text.toString() }
}
