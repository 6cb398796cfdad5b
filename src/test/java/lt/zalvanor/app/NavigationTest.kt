/*
 * Checks navigation: every main-screen tile and drawer item opens its screen with the right title
 * and fragment, and back returns to the main screen. It also checks that back walks the stack,
 * that a drawer item replaces the stack, that titles survive recreation of the activity, and that
 * closed screens leave no back-stack listeners. Screens are given as maps from view or menu id to
 * the pair of title and fragment class.
 */
package lt.zalvanor.app

import android.view.View
import androidx.fragment.app.FragmentManager
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.fragments.*
import lt.zalvanor.app.fragments.quiz.QuizStartFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest : ReadingTest() {
    /**
     * The main screen has an empty title and shows the hamburger instead of the back button.
     */
    private fun assertMain() {
        assertEquals(MainFragment::class, top()::class)
        assertEquals("", activity.barTitle())
        assertEquals(View.VISIBLE, bar(R.id.hamburger).visibility)
        assertEquals(View.GONE, bar(R.id.back).visibility)
    }

    /** Opens each screen in turn, checks its title and fragment, and goes back to the main screen. */
    private fun Map<Int, Pair<String, Any>>.visitEach(open: (Int) -> Unit) = forEach { (id, screen) ->
        open(id)
        // The title and the fragment class are compared together, as one pair.
        assertEquals(screen, activity.barTitle() to top()::class)
        back()
        assertMain()
    }

    @Test
    fun tilesAndMenuItemsOpenTheirScreensAndBackReturnsToMain() {
        activity = launch()
        val list = ListFragment::class
        // The tiles on the main screen.
        mapOf(
            R.id.main_guidelines_for_organizations to ("For organisations" to list),
            R.id.main_guidelines_for_people to ("For individuals" to list),
            R.id.main_information_in_english to ("Information in English" to list),
            R.id.main_bdar_and_gdpr to ("GDPR" to SplitPDFFragment::class),
            R.id.main_your_opinion to ("Your opinion" to FeedbackFragment::class),
            R.id.main_quiz to ("Survey" to QuizStartFragment::class),
        ).visitEach { tap(activity.findViewById<View>(it)) }
        // The drawer items, including screens that have no tile.
        mapOf(
            R.id.guidelines_for_organizations to ("For organisations" to list),
            R.id.guidelines_for_people to ("For individuals" to list),
            R.id.information_in_english to ("Information in English" to list),
            R.id.saved_documents to ("Saved documents" to list),
            R.id.useful_links to ("Useful links" to list),
            R.id.tests to ("Tests" to list),
            R.id.bdar_and_gdpr to ("GDPR" to SplitPDFFragment::class),
            R.id.your_opinion to ("Your opinion" to FeedbackFragment::class),
            R.id.quiz to ("Survey" to QuizStartFragment::class),
            R.id.about to ("About the app" to DocumentFragment::class),
            R.id.information_about_data_processing to ("Information about data processing" to DocumentFragment::class),
            R.id.search to ("Search" to SearchFragment::class),
        ).visitEach { menu(it) }
    }

    @Test
    fun backWalksTheStackAndMenuStartsAFreshOne() {
        activity = launch()
        tap(activity.findViewById<View>(R.id.main_guidelines_for_organizations))
        tap(rows()[0])
        assertEquals("Data security breaches", activity.barTitle())
        // Below a list, the bar swaps the hamburger for the back button.
        assertEquals(View.GONE, bar(R.id.hamburger).visibility)
        assertEquals(View.VISIBLE, bar(R.id.back).visibility)
        back()
        assertEquals("For organisations", activity.barTitle())
        assertEquals(ListFragment::class, top()::class)
        assertEquals(View.VISIBLE, bar(R.id.hamburger).visibility)
        // After a document is opened, a drawer item leaves only one back-stack entry, so one back
        // returns to the main screen.
        tap(rows()[1])
        menu(R.id.useful_links)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        back()
        assertMain()
    }

    @Test
    fun backAfterTheActivityIsRecreatedShowsTheEarlierTitle() {
        // The controller is kept so the activity can be recreated.
        val controller = Robolectric.buildActivity(MainActivity::class.java, splash()).setup()
        activity = controller.get()
        tap(activity.findViewById<View>(R.id.main_guidelines_for_organizations))
        tap(rows()[0])
        // Reassigned, because the helpers must use the new instance.
        activity = controller.recreate().get()
        back()
        // After recreation, back still restores the list's title.
        assertEquals("For organisations", activity.barTitle())
    }

    @Test
    fun closedScreensRemoveTheirBackStackListeners() {
        activity = launch()
        // Reads FragmentManager's private listener list by reflection.
        val listeners = FragmentManager::class.java.getDeclaredField("mBackStackChangeListeners")
            .apply { isAccessible = true }.get(activity.supportFragmentManager) as List<*>
        val before = listeners.size
        // Four screen openings leave just one listener more than before.
        repeat(2) {
            menu(R.id.about)
            menu(R.id.bdar_and_gdpr)
        }
        assertEquals(before + 1, listeners.size)
    }
}
