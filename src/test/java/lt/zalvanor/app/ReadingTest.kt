package lt.zalvanor.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import lt.zalvanor.app.activities.MainActivity
import org.robolectric.Shadows.shadowOf

/** Helpers for the tests that walk the app's screens. */
abstract class ReadingTest : AppTest() {
    lateinit var activity: MainActivity

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun tap(view: View?) { view!!.performClick(); idle() }
    fun menu(id: Int) {
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }
    fun back() { activity.onBackPressed(); idle() }
    fun top() = activity.supportFragmentManager.fragments.last()
    fun <T : View> view(id: Int): T = top().requireView().findViewById(id)
    fun bar(id: Int): View = activity.findViewById<View>(R.id.customActionBar).findViewById(id)
    fun children(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }
    fun rows() = children(view(R.id.container))
    fun texts() = rows().map { it.findViewById<TextView>(R.id.text).text.toString() }
}
