/*
 * Hosts the app's screens: a navigation drawer, a custom action bar and a content frame where
 * screens are stacked as fragments over a base MainFragment that is never put on the back stack.
 * Drawer choices, the search button and the quiz calls go through openFragment, openQuiz or
 * startQuizFragment. Most of these pop the whole back stack, add one fragment, check the matching
 * drawer item and push its title onto titleStack. onBackPressed walks the stack back and reads
 * titleStack to restore the previous title and checked item. setupActionBar switches between the
 * transparent bar of the first screen and the solid bar over offset content.
 */
package lt.zalvanor.app.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.room.Room

import com.google.android.material.navigation.NavigationView

import lt.zalvanor.app.R
import lt.zalvanor.app.database.AppDatabase
import lt.zalvanor.app.fragments.DocumentFragment
import lt.zalvanor.app.fragments.FeedbackFragment
import lt.zalvanor.app.fragments.ListFragment
import lt.zalvanor.app.fragments.MainFragment
import lt.zalvanor.app.fragments.SearchFragment
import lt.zalvanor.app.fragments.SplitPDFFragment
import lt.zalvanor.app.fragments.quiz.QuizCompletedFragment
import lt.zalvanor.app.fragments.quiz.QuizNoneFragment
import lt.zalvanor.app.fragments.quiz.QuizQuestionsFragment
import lt.zalvanor.app.fragments.quiz.QuizStartFragment
import lt.zalvanor.app.utils.Constants
import lt.zalvanor.app.utils.UtilFunctions
import lt.zalvanor.app.views.CustomActionBar

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in onCreate, like the other lateinit views. Nothing may use them before setContentView
     * has run.
     */
    private lateinit var drawer: DrawerLayout
    /**
     * Only listens to the drawer and syncs its state. It is not tied to a toolbar, so the custom
     * action bar's menu listener opens the drawer.
     */
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var customActionBar: CustomActionBar
    /**
     * Holds one title per back stack entry, in the same order, so onBackPressed can index it by
     * backStackEntryCount. It is kept in the saved state, as the back stack is.
     */
    var titleStack: ArrayList<String> = ArrayList()
    private lateinit var navigationView: NavigationView

    /**
     * Builds the screen for a drawer choice, then closes the drawer and returns true so the item
     * counts as handled. Items that UtilFunctions.documentType maps to a type open a ListFragment.
     * The others are matched by id below.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Resets the action bar's back state first, because every branch below may open a new
        // top-level screen.
        customActionBar.back(false)

        val typeName = UtilFunctions.documentType(item.itemId)

        if (typeName != null) {

            // Position of the selected item in the navigation menu
            var itemIndex = -1
            for (i in 0 until navigationView.menu.size()) {
                if (navigationView.menu.getItem(i).itemId == item.itemId) {
                    itemIndex = i
                    break
                }
            }

            // A selected item missing from the top-level menu leaves the current screen unchanged.
            if (itemIndex != -1) {
                openFragment(
                    typeName,
                    itemIndex,
                    UtilFunctions.documentTitle(this, item.itemId)
                )
            }

        } else {

            when (item.itemId) {

                R.id.search -> {
                    customActionBar.clearSearch()
                    customActionBar.search()
                    setupActionBar(false)
                    // pop = false stacks search on top of the current screen rather than clearing
                    // it. ignoreIfExists stops a second search from being added while one already
                    // exists. The white background is set after openFragment, whose setupActionBar
                    // call would otherwise paint the bar dark again.
                    openFragment(SearchFragment.newInstance(), getString(R.string.search), 9, false, true)
                    customActionBar.setBackgroundColor(Color.WHITE)
                }

                R.id.bdar_and_gdpr -> {
                    // The integer arguments in these calls are positions in the navigation menu.
                    // openFragment checks the item at that position and uses its title, not the
                    // name passed here.
                    openFragment(
                        SplitPDFFragment.newInstance(),
                        resources.getString(R.string.bdar_and_gpdr),
                        4
                    )

                }

                R.id.quiz -> openQuiz()

                R.id.information_about_data_processing ->
                    openFragment(
                        DocumentFragment.newInstance(
                            Constants.DATA_PROCESSING,
                            getString(R.string.information_about_data_processing)
                        ),
                        getString(R.string.information_about_data_processing),
                        11
                    )

                R.id.about ->
                    openFragment(
                        DocumentFragment.newInstance(
                            Constants.ABOUT,
                            getString(R.string.about)
                        ),
                        getString(R.string.about),
                        10
                    )

                R.id.your_opinion -> openFragment(
                    FeedbackFragment.newInstance(),
                    resources.getString(R.string.your_opinion),
                    3
                )

                R.id.rate_app -> {
                    val appStoreIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                    // Tries the store app first with the package set. Without it,
                    // ActivityNotFoundException falls back to any handler of the plain web link.
                    try {
                        startActivity(Intent(appStoreIntent).setPackage("com.android.vending"))
                    } catch (e: ActivityNotFoundException) {
                        startActivity(appStoreIntent)
                    }


                }

            }
        }

        drawer.closeDrawer(GravityCompat.START)

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Restores titles before any back navigation, so they stay aligned with the back stack
        // that the fragment manager restores.
        savedInstanceState?.getStringArrayList("titleStack")?.let { titleStack = it }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.window.statusBarColor = resources.getColor(R.color.colorPrimary)
        // The activity is locked to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        drawer = findViewById(R.id.drawer_layout)
        customActionBar = findViewById(R.id.customActionBar)

        customActionBar.setActivity(this)

        customActionBar.setOnMenuClickListener(object:View.OnClickListener{
            override fun onClick(v: View){
                drawer.openDrawer(GravityCompat.START)
            }
        })

        customActionBar.setOnSearchClickListener(object:View.OnClickListener{
            override fun onClick(v: View){
                customActionBar.search()
                setupActionBar(false)
                openFragment(SearchFragment.newInstance(), getString(R.string.search), 9, false, true)
                customActionBar.setBackgroundColor(Color.WHITE)
            }
        })

        customActionBar.setOnBackPressListener(object:View.OnClickListener{
            override fun onClick(v: View){
                onBackPressed()
            }
        })

        customActionBar.setOnCloseSearchClickListener(object:View.OnClickListener{
            override fun onClick(v: View){
                onBackPressed()
            }
        })

        toggle =
            ActionBarDrawerToggle(
                this,
                drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
            )

        drawer.addDrawerListener(toggle)

        navigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // MainFragment is put in with replace and no back stack entry. A backStackEntryCount of 0
        // therefore means the main screen is showing, and every other screen is added on top of
        // it.
        try {
            supportFragmentManager.beginTransaction().replace(
                R.id.flContent,
                MainFragment::class.java.newInstance()
            ).commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs after each push or pop. The hamburger is shown while at most one screen sits above
        // the main one, and the keyboard is hidden so it does not linger over the new screen.
        supportFragmentManager.addOnBackStackChangedListener(object:FragmentManager.OnBackStackChangedListener{
            override fun onBackStackChanged(){
                customActionBar.toggleHamburger(supportFragmentManager.backStackEntryCount < 2)
                UtilFunctions.hideKeyboard(this@MainActivity, this@MainActivity)
            }
        })

    }

    /**
     * Clears the back stack and opens a list of the given type as its only entry. The drawer item
     * at itemIndex is checked. The title comes from the argument, or from that item when it is
     * null, and becomes the single entry of titleStack.
     */
    fun openFragment(typeName:String, itemIndex: Int, title: String? = null) {
        val fragment = ListFragment.newInstance(typeName)
        // popBackStack only queues one pop of the top entry per call. These pops run before the
        // commit below because the fragment manager runs pending operations in order. titleStack
        // is cleared inside the loop, so with an empty back stack it is left as it was.
        for (i in 0 until supportFragmentManager.backStackEntryCount) {
            supportFragmentManager.popBackStack()
            titleStack.clear()
        }
        // add, not replace, leaves MainFragment in the frame underneath, which is why popping to
        // zero shows it again.
        supportFragmentManager.beginTransaction()
            .add(R.id.flContent, fragment)
            .addToBackStack(typeName)
            .commit()

        for (i in 0 until navigationView.menu.size()) {
            val menuItem = navigationView.menu.getItem(i)
            menuItem.isChecked = false
        }

        val menuItem = navigationView.menu.getItem(itemIndex)

        menuItem.isChecked = true

        if (title != null) {
            customActionBar.setTitle(title)
            setupActionBar(false)
            titleStack.add(title)
        }
        else {
            customActionBar.setTitle(menuItem.title.toString())
            setupActionBar(false)
            titleStack.add(menuItem.title.toString())
        }
    }

    /**
     * Adds fragment under tag and back stack name name. With pop false it stacks on the current
     * screen. Example: from a list screen whose titles are [List], opening search with index 9
     * gives two back stack entries and titles [List, <title of item 9>].
     */
    fun openFragment(fragment: Fragment, name: String, index: Int, pop: Boolean = true, ignoreIfExists: Boolean = false) {
        val fm = supportFragmentManager

        if (pop) {
            for (i in 0 until fm.backStackEntryCount) {
                fm.popBackStack()
                titleStack.clear()
            }
        }

        // A fragment already tagged name is either kept, with an early return that leaves the
        // title, drawer and titleStack untouched, or removed before its replacement is added.
        val existingFragment = fm.findFragmentByTag(name)
        if (existingFragment != null) {
            if (ignoreIfExists)
                return

            fm.beginTransaction().remove(existingFragment).commit()
        }

        fm.beginTransaction()
            .add(R.id.flContent, fragment, name)
            .addToBackStack(name)
            .commit()

        for (i in 0 until navigationView.menu.size()) {
            val menuItem = navigationView.menu.getItem(i)
            menuItem.isChecked = false
        }


        // index -1 means no drawer item. The given name then serves as the title, and all items
        // stay unchecked.
        if (index != -1) {
            val menuItem = navigationView.menu.getItem(index)
            menuItem.isChecked = true
            customActionBar.setTitle(menuItem.title.toString())
            titleStack.add(menuItem.title.toString())
        }
        else {
            customActionBar.setTitle(name)
            titleStack.add(name)
        }

        setupActionBar(false)

    }

    /**
     * Chooses the quiz screen from the active quiz record. No record gives QuizNoneFragment, a
     * completed quiz gives QuizCompletedFragment with its title, and any other gives
     * QuizStartFragment. The chosen screen becomes the only back stack entry, with drawer item 2
     * checked and titled.
     */
    fun openQuiz() {

        // Set up database
        val db = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            Constants.DATABASE
        ).allowMainThreadQueries().build()

        val quiz = db.quiz().findActive()
        // The database is opened for this one query and closed at once. allowMainThreadQueries
        // lets the query block the UI thread here.
        db.close()

        val frag: Fragment

        if (quiz == null)
            frag = QuizNoneFragment.newInstance()
        else if (quiz.completed)
            frag = QuizCompletedFragment.newInstance(quiz.title)
        else
            frag = QuizStartFragment.newInstance()

        for (i in 0 until supportFragmentManager.backStackEntryCount) {
            supportFragmentManager.popBackStack()
            titleStack.clear()
        }
        supportFragmentManager.beginTransaction()
            .add(R.id.flContent, frag)
            .addToBackStack("QUIZ")
            .commit()

        for (i in 0 until navigationView.menu.size()) {
            val menuItem = navigationView.menu.getItem(i)
            menuItem.isChecked = false
        }

        val menuItem = navigationView.menu.getItem(2)

        menuItem.isChecked = true
        customActionBar.setTitle(menuItem.title.toString())
        titleStack.add(menuItem.title.toString())
        setupActionBar(false)
    }

    /**
     * Swaps in the questions screen as the only back stack entry. Back from the questions returns
     * to the main screen, not to the start screen.
     */
    fun startQuizFragment() {

        val fragment = QuizQuestionsFragment.newInstance()
        for (i in 0 until supportFragmentManager.backStackEntryCount) {
            supportFragmentManager.popBackStack()
            titleStack.clear()
        }
        supportFragmentManager.beginTransaction()
            .add(R.id.flContent, fragment)
            .addToBackStack("QUIZ")
            .commit()

        for (i in 0 until navigationView.menu.size()) {
            val menuItem = navigationView.menu.getItem(i)
            menuItem.isChecked = false
        }

        val menuItem = navigationView.menu.getItem(2)

        menuItem.isChecked = true
        customActionBar.setTitle(menuItem.title.toString())
        titleStack.add(menuItem.title.toString())
        setupActionBar(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key that onCreate reads back.
        outState.putStringArrayList("titleStack", titleStack)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after the drawer's own state is restored, so the toggle's indicator matches an open
        // or closed drawer.
        toggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        toggle.onConfigurationChanged(newConfig)

        // Passes the new orientation on to each SplitPDFFragment currently attached.
        supportFragmentManager.fragments.forEach {
            if (it is SplitPDFFragment)
                it.orientationChanged(newConfig.orientation)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (toggle.onOptionsItemSelected(item)) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A back press first closes an open drawer and does nothing else. With no back stack entries
     * it falls to the default behaviour. Otherwise it pops one screen and restores the state of
     * the screen below.
     */
    override fun onBackPressed() {

        UtilFunctions.hideKeyboard(this, this)

        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START)
        else {

            val entryCount = supportFragmentManager.backStackEntryCount

            if (entryCount == 0)
                super.onBackPressed()
            else {
                supportFragmentManager.popBackStack()

                // The last entry is being popped, so MainFragment shows again. It gets an empty
                // title, the transparent bar, no content margin and no checked item.
                if(entryCount == 1) {
                    customActionBar.back(false)

                    titleStack.clear()
                    customActionBar.setTitle("")
                    setupActionBar(true)

                    for (i in 0 until navigationView.menu.size()) {
                        val menuItem = navigationView.menu.getItem(i)
                        menuItem.isChecked = false
                    }
                    return
                }

                // Needs titleStack to hold at least entryCount titles. Example: with 2 entries and
                // titles [List, Search], index 0 gives List for the screen now shown, and index 1
                // removes Search.
                val oldTitle = titleStack[entryCount - 2]
                val isSearch = oldTitle == getString(R.string.search)
                customActionBar.back(isSearch)
                customActionBar.setTitle(oldTitle)
                titleStack.removeAt(entryCount - 1)
                setupActionBar(false)

                // Items are rechecked by matching titles. This only works because stored titles
                // are either menu titles or names that match none.
                for (i in 0 until navigationView.menu.size()) {
                    val menuItem = navigationView.menu.getItem(i)
                    menuItem.isChecked = menuItem.title.toString() == oldTitle
                }

                // Returning to search restores its white bar after setupActionBar has set the dark
                // colour.
                if(isSearch) {
                    customActionBar.setBackgroundColor(Color.WHITE)
                }
            }
        }
    }

    /**
     * firstScreen lets content run under a transparent bar. Otherwise content is pushed below the
     * bar by UtilFunctions.toPx(60) and the bar is painted dark. The cast requires flContent's
     * parent to be a RelativeLayout, and the params are assigned back so the new margin is laid
     * out.
     */
    private fun setupActionBar(firstScreen: Boolean) {
        val flContent = findViewById<FrameLayout>(R.id.flContent)
        val params = flContent.layoutParams as RelativeLayout.LayoutParams
        if (firstScreen) {
            params.topMargin = 0
            customActionBar.setBackgroundColor(Color.TRANSPARENT)
        }
        else{
            params.topMargin = UtilFunctions.toPx(60)
            customActionBar.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorPrimaryDark))
        }
        flContent.layoutParams = params
    }
}
