/*
 * Provides a custom action bar view with three layouts: a title bar, a search box, and a document
 * view with a favorite toggle. On construction it opens the Room database on the main thread and
 * loads the BDAR/GDPR leaflets and every stored document into memory, where `searchItems` scans
 * them. Typing in the search box waits 500 ms after the last keystroke before `searchItems` runs
 * in a coroutine and passes the matches to the registered `OnSearchListener`. `configureFavorite`
 * must follow `setActivity`, because it dereferences the activity with `!!`. It also sets the
 * current document fields and reloads the saved-favorites list that the favorite button then edits
 * and writes back.
 */
package lt.zalvanor.app.views

import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.room.Room

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import lt.zalvanor.app.R
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.database.AppDatabase
import lt.zalvanor.app.database.models.FirestoreObject
import lt.zalvanor.app.database.models.MenuItems
import lt.zalvanor.app.database.models.objects.SearchItem
import lt.zalvanor.app.utils.Constants
import lt.zalvanor.app.utils.UtilFunctions

/**
 * Takes an `AttributeSet` because `init` reads the `ActionBar` styleable (`title` and `backOnly`)
 * from it.
 */
class CustomActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Set by `configureFavorite` and flipped by the favorite click; decides whether a click
     * removes or adds the current document.
     */
    private var isFavorite: Boolean = false
    /**
     * Used only by `configureFavorite`, which reads the fragment back stack size from it.
     */
    private var activity: MainActivity? = null
    /**
     * Receives the matches together with the query they were computed for. It is called from the
     * `GlobalScope` coroutine, not from the UI thread.
     */
    fun interface OnSearchListener {
        fun onSearch(items: ArrayList<SearchItem>, query: String)
    }

    /**
     * Called after the updated favorites list has been written, with the new state.
     */
    fun interface FavoriteToggleListener {
        fun onFavorite(state: Boolean)
    }

    private var searchListener: OnSearchListener? = null
    private var favoriteToggleListener: FavoriteToggleListener? = null
    /**
     * Favorites are matched against this value through each entry's `docType`.
     */
    private var docType: String? = null
    private var docTitle: String? = null
    /**
     * When non-null, a newly saved favorite is stored as a PDF entry with this URL.
     */
    var docUrl: String? = null
    /**
     * Used as the saved favorite's id; when null, the document type is used instead.
     */
    private var docId: String? = null
    /**
     * Holds the pending search so the next keystroke can cancel it before it runs.
     */
    var searchRunnable: Runnable? = null

    /**
     * The no-argument `Handler` binds to the looper of the thread that builds the view, so the
     * delayed runnable runs there.
     */
    var searchHandler = Handler()
    /**
     * In-memory copy of the saved favorites. Each toggle serializes the whole list and writes it
     * back under `TYPE_SAVED_DOCUMENTS`. `configureFavorite` replaces it.
     */
    var items = arrayListOf<FirestoreObject>()
    /**
     * Decoded from the BDAR/GDPR menu entry; its objects are then added to `leaflets`.
     */
    var bdarGdpr = arrayListOf<FirestoreObject>()
    /**
     * Searched entry by entry through each object's `rawText` list, with one entry per page.
     */
    var leaflets = arrayListOf<FirestoreObject>()
    /**
     * Rebuilt from the document table, with references and blocks decoded from JSON.
     */
    var documents = arrayListOf<FirestoreObject>()
    var database: AppDatabase? = null

    init {
        inflate(context, R.layout.custom_action_bar, this)

        // `allowMainThreadQueries` lets the synchronous DAO calls here, in the click handler and
        // in `configureFavorite` run on the UI thread.
        database = Room.databaseBuilder(
            context,
            AppDatabase::class.java, Constants.DATABASE
        ).allowMainThreadQueries().build()

        // Add all leaflets and documents to search
        if (database != null) {
            // The result is dereferenced with `!!` two lines below, so construction requires this
            // menu entry to exist.
            val gdprBdar = database?.menu()?.getByType(Constants.BDAR_GDPR_DATABASE)
            // The anonymous `TypeToken` subclass keeps the generic type, so Gson builds an
            // `ArrayList` of `FirestoreObject` rather than untyped maps.
            val listType = object : TypeToken<ArrayList<FirestoreObject>>() {}.type
            bdarGdpr = Gson().fromJson(gdprBdar!!.items, listType)
            bdarGdpr.forEach{
                leaflets.add(it)
            }

            // Each stored row keeps references and blocks as JSON strings. Only type, title,
            // references and blocks are copied into the new object.
            val allDocuments = database?.document()?.getAll()
            allDocuments?.forEach {
                val listTypeReferences = object : TypeToken<ArrayList<FirestoreObject.References>>() {}.type
                val references: ArrayList<FirestoreObject.References> = Gson().fromJson(it.references, listTypeReferences)
                val listTypeBlocks = object : TypeToken<ArrayList<FirestoreObject.Blocks>>() {}.type
                val blocks: ArrayList<FirestoreObject.Blocks> = Gson().fromJson(it.blocks, listTypeBlocks)
                val currentDocument = FirestoreObject().apply {
                    type = it.type
                    // An empty stored title falls back to the title `UtilFunctions` derives from
                    // the document type.
                    title = if (it.title.isNotEmpty()) it.title else UtilFunctions.getTitle(context, it.type)
                    this.references = references
                    this.blocks = blocks
                }
                documents.add(currentDocument)
            }
        }

        // All lookups are nullable, and every later use goes through `?.`, so a view absent from
        // the layout is simply skipped.
        val title: TextView? = this.findViewById(R.id.title)
        val hamburger: ImageButton? = this.findViewById(R.id.hamburger)
        val search: ImageButton? = this.findViewById(R.id.search)
        val back: ImageButton? = this.findViewById(R.id.back)
        val searchBox: EditText? = this.findViewById(R.id.searchBox)
        val favorite: ImageButton? = this.findViewById(R.id.favorite)
        val searchHint: ImageView? = this.findViewById(R.id.searchHint)
        val searchClose: ImageButton? = this.findViewById(R.id.closeSearch)
        val bottomLine: RelativeLayout? = this.findViewById(R.id.bottomLine)

        // This `TypedArray` is recycled at the end of `init`, after every attribute has been read.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.ActionBar)

        // With backOnly set, the bar starts with only the back button and title visible.
        if (attributes.getBoolean(R.styleable.ActionBar_backOnly, false)) {
            searchBox?.visibility = View.GONE
            searchHint?.visibility = View.GONE
            bottomLine?.visibility = View.GONE
            searchClose?.visibility = View.GONE
            hamburger?.visibility = View.GONE
            search?.visibility = View.GONE
            back?.visibility = View.VISIBLE
            title?.visibility = View.VISIBLE
            favorite?.visibility = View.GONE
        }

        // Stays null when the layout sets no `title` attribute.
        title?.text = attributes.getString(R.styleable.ActionBar_title)
        searchBox?.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Debounce: typing "abc" quickly posts three runnables, but each keystroke removes the
            // previous one, so only "abc" is searched, 500 ms after the last key. Clearing the box
            // also schedules a search, with an empty query.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(searchRunnable != null){
                    searchHandler.removeCallbacks(searchRunnable!!)
                }
                searchRunnable = Runnable {
                    searchItems(s.toString())
                }
                searchHandler.postDelayed(searchRunnable!!, 500)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // Toggles the current document in or out of the saved favorites and persists the whole
        // list each time.
        favorite?.setOnClickListener {
            if(isFavorite){
                isFavorite = false
                favorite?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_toolbar_favorite_empty))

                // `forEachIndexed` keeps overwriting `index`, so only the last entry with a
                // matching `docType` is removed. If none matches, the unchanged list is still
                // rewritten.
                var index = -1
                items.forEachIndexed { i, it ->
                    if(it.docType == docType){
                        index = i
                    }
                }
                if(index != -1){
                    items.removeAt(index)
                }
                // The entire list becomes one JSON string stored as a single `MenuItems` row keyed
                // by `TYPE_SAVED_DOCUMENTS`.
                val favItems = Gson().toJson(items)
                val menuItem = MenuItems(Constants.TYPE_SAVED_DOCUMENTS, favItems)
                database?.menu()?.insert(menuItem)

                if (favoriteToggleListener != null) {
                    favoriteToggleListener!!.onFavorite(isFavorite)
                }
            }else{
                isFavorite = true
                favorite?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_toolbar_favorite_filled))
                // Local copies allow smart casts, since the mutable properties could change
                // between the null check and use.
                val currentTitle = docTitle
                val currentType = docType
                // If `configureFavorite` left the title or type null, the icon and flag still
                // switch, but nothing is saved and the listener is not called.
                if(currentTitle != null && currentType != null){
                    val currentDocument = FirestoreObject().apply {
                        // Example: with `docId` null and type "x", the saved entry's id becomes
                        // "x".
                        id = if (docId != null) docId!! else currentType
                        this.title = currentTitle
                        type = Constants.TYPE_DOCUMENT
                        // A known URL turns the entry into a PDF favorite that keeps the URL.
                        if(docUrl != null){
                            type = Constants.TYPE_PDF
                            url = docUrl!!
                        }
                        // Inside `apply`, this assigns the new object's `docType`, which is what
                        // later removal and `configureFavorite` match on.
                        docType = currentType
                    }
                    items.add(currentDocument)
                    val favItems = Gson().toJson(items)
                    val menuItem = MenuItems(Constants.TYPE_SAVED_DOCUMENTS, favItems)
                    database?.menu()?.insert(menuItem)

                    if (favoriteToggleListener != null) {
                        favoriteToggleListener!!.onFavorite(isFavorite)
                    }
                }
            }
        }

        attributes.recycle()
    }

    fun setFavoriteListener(listener: FavoriteToggleListener) {
        this.favoriteToggleListener = listener
    }

    fun setOnSearchListener(searchListener: OnSearchListener) {
        this.searchListener = searchListener
    }

    /**
     * Focuses the search box, then asks `UtilFunctions` to show the keyboard.
     */
    fun focusInput(){
        this.findViewById<EditText>(R.id.searchBox)?.requestFocus()
        UtilFunctions.showKeyboard(context)
    }

    /**
     * Does nothing while the search box is visible, so the search layout keeps its close button
     * and no back or hamburger appears.
     */
    fun toggleHamburger(state: Boolean){
        if(this.findViewById<EditText>(R.id.searchBox)?.visibility != View.VISIBLE){
            if (state) {
                this.findViewById<ImageButton>(R.id.hamburger)?.visibility = View.VISIBLE
                this.findViewById<ImageButton>(R.id.back)?.visibility = View.GONE
            }else{
                this.findViewById<ImageButton>(R.id.hamburger)?.visibility = View.GONE
                this.findViewById<ImageButton>(R.id.back)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Normalizes both sides with `replaceChars`, then does a case-insensitive substring check.
     * Each matching page or block becomes one `SearchItem`. It reads `leaflets` and `documents`
     * from the coroutine's thread.
     */
    fun searchItems(query: String){
        GlobalScope.launch{
            val renderedList = arrayListOf<SearchItem>()

            if(query.isNotEmpty()){
                leaflets.forEach{
                    // Counts every `rawText` entry, matched or not, so `page` is the entry's
                    // position: a hit in the third entry gives page 2.
                    var pageIndex = 0
                    it.rawText.forEach { text ->
                        if(UtilFunctions.replaceChars(text).contains(UtilFunctions.replaceChars(query), ignoreCase = true)){
                            val currentItem = SearchItem().apply {
                                title = it.title
                                this.text = text
                                type = Constants.TYPE_PDF
                                this.query = query
                                pdfId = it.id
                                url = it.url
                                page = pageIndex
                            }
                            renderedList.add(currentItem)
                        }
                        pageIndex += 1
                    }
                }
                // For documents, PDF references are searched page by page and HTML blocks block by
                // block; other reference and block types are ignored.
                documents.forEach {
                    it.references.forEach { reference ->
                        if(reference.type == Constants.REFERENCE_TYPE_PDF){
                            // rawText holds one entry per page, so the page is the matching
                            // entry's position.
                            reference.rawText.forEachIndexed { pageIndex, text ->
                                if(UtilFunctions.replaceChars(text).contains(UtilFunctions.replaceChars(query), ignoreCase = true)){
                                    val currentItem = SearchItem().apply {
                                        title = reference.name
                                        this.text = text
                                        type = Constants.TYPE_PDF
                                        this.query = query
                                        pdfId = reference.pdfId
                                        url = reference.publicUrl
                                        page = pageIndex
                                    }
                                    renderedList.add(currentItem)
                                }
                            }
                        }
                    }
                    // Counts every block, including non-HTML ones, so `page` is the position among
                    // all blocks: for [image, matching html] it is 1.
                    var blocksPageIndex = 0
                    it.blocks.forEach { block ->
                        if(block.type == Constants.BLOCK_TYPE_HTML && UtilFunctions.replaceChars(block.rawText).contains(UtilFunctions.replaceChars(query), ignoreCase = true)){
                            val currentItem = SearchItem().apply {
                                title = it.title
                                text = block.rawText
                                type = Constants.TYPE_DOCUMENT
                                this.query = query
                                docType = it.type
                                page = blocksPageIndex
                            }
                            renderedList.add(currentItem)
                        }
                        blocksPageIndex += 1
                    }
                }
            }

            // Called even for an empty query or no hits, so the listener receives an empty list.
            searchListener?.onSearch(renderedList, query)
        }
    }

    /**
     * Clearing fires the `TextWatcher`, which schedules a search with an empty query.
     */
    fun clearSearch(){
        this.findViewById<EditText>(R.id.searchBox)?.text?.clear()
    }

    fun setActivity(currentActivity: MainActivity){
        activity = currentActivity
    }

    fun setTitle(text: String){
        findViewById<TextView>(R.id.title)?.text = text
    }

    fun setOnMenuClickListener(listener: OnClickListener) {
        findViewById<ImageButton>(R.id.hamburger)?.setOnClickListener(listener)
    }

    /**
     * Wraps the caller's listener so it is ignored while the search box is already visible.
     * Otherwise it runs the listener, clears old text and switches to the search layout.
     */
    fun setOnSearchClickListener(listener: OnClickListener) {
        findViewById<ImageButton>(R.id.search)?.setOnClickListener(object: OnClickListener{
            override fun onClick(v: View?) {
                if(this@CustomActionBar.findViewById<EditText>(R.id.searchBox)?.visibility == View.VISIBLE) return
                listener.onClick(v)
                this@CustomActionBar.findViewById<EditText>(R.id.searchBox)?.text?.clear()
                search()
            }
        })
    }

    fun setOnBackPressListener(listener: OnClickListener) {
        findViewById<ImageButton>(R.id.back)?.setOnClickListener { view ->
            listener.onClick(view)
        }
    }

    fun setOnCloseSearchClickListener(listener: OnClickListener) {
        findViewById<ImageButton>(R.id.closeSearch)?.setOnClickListener { view ->
            listener.onClick(view)
        }
    }

    /**
     * Search layout: shows the box, hint, underline and close button, and hides the title, search,
     * back, hamburger and favorite buttons.
     */
    fun search(){
        this.findViewById<EditText>(R.id.searchBox)?.visibility = View.VISIBLE
        this.findViewById<RelativeLayout>(R.id.bottomLine)?.visibility = View.VISIBLE
        this.findViewById<ImageButton>(R.id.search)?.visibility = View.GONE

        this.findViewById<ImageView>(R.id.searchHint)?.visibility = View.VISIBLE
        this.findViewById<ImageButton>(R.id.closeSearch)?.visibility = View.VISIBLE
        this.findViewById<ImageButton>(R.id.back)?.visibility = View.GONE

        this.findViewById<ImageButton>(R.id.hamburger)?.visibility = View.GONE
        this.findViewById<TextView>(R.id.title)?.visibility = View.GONE

        this.findViewById<ImageButton>(R.id.favorite)?.visibility = View.GONE
    }

    /**
     * `true` re-enters the search layout. `false` restores the title layout with the hamburger and
     * search buttons, hiding back and favorite.
     */
    fun back(searchScreen: Boolean){
        if(searchScreen){
            search()
        }else{
            this.findViewById<ImageButton>(R.id.search)?.visibility = View.VISIBLE
            this.findViewById<EditText>(R.id.searchBox)?.visibility = View.GONE
            this.findViewById<RelativeLayout>(R.id.bottomLine)?.visibility = View.GONE

            this.findViewById<ImageView>(R.id.searchHint)?.visibility = View.GONE
            this.findViewById<ImageButton>(R.id.closeSearch)?.visibility = View.GONE
            this.findViewById<ImageButton>(R.id.back)?.visibility = View.GONE

            this.findViewById<ImageButton>(R.id.hamburger)?.visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE

            this.findViewById<ImageButton>(R.id.favorite)?.visibility = View.GONE
        }
    }

    /**
     * Switches to the document layout, stores the current document fields and sets the favorite
     * icon from the saved list. Example: a back stack of 0 or 1 entries shows the hamburger; 2 or
     * more shows the back button.
     */
    fun configureFavorite(currentDocType: String?, title: String?, currentDocUrl: String?, currentId: String? = null){
        val showHamburger = activity?.supportFragmentManager!!.backStackEntryCount < 2
        docId = currentId
        this.findViewById<EditText>(R.id.searchBox)?.visibility = View.GONE
        this.findViewById<ImageView>(R.id.searchHint)?.visibility = View.GONE
        this.findViewById<RelativeLayout>(R.id.bottomLine)?.visibility = View.GONE
        this.findViewById<ImageButton>(R.id.closeSearch)?.visibility = View.GONE

        if(showHamburger){
            this.findViewById<ImageButton>(R.id.hamburger)?.visibility = View.VISIBLE
            this.findViewById<ImageButton>(R.id.back)?.visibility = View.GONE
        }else{
            this.findViewById<ImageButton>(R.id.hamburger)?.visibility = View.GONE
            this.findViewById<ImageButton>(R.id.back)?.visibility = View.VISIBLE
        }
        this.findViewById<ImageButton>(R.id.search)?.visibility = View.GONE
        this.findViewById<TextView>(R.id.title)?.visibility = View.VISIBLE

        this.findViewById<ImageButton>(R.id.favorite)?.visibility = View.VISIBLE
        docType = currentDocType
        docTitle = title
        docUrl = currentDocUrl

        // Get saved favorite documents, from a new instance that replaces the earlier one
        database?.close()
        // The click handler writes through whichever instance this field holds, so later toggles
        // use this one.
        database = Room.databaseBuilder(
            context!!,
            AppDatabase::class.java, Constants.DATABASE
        ).allowMainThreadQueries().build()

        val menuItems = database?.menu()?.getByType(Constants.TYPE_SAVED_DOCUMENTS)
        // If there is no saved row or its items are null, the previously held list is kept.
        if (menuItems?.items != null) {
            val listType = object : TypeToken<ArrayList<FirestoreObject>>() {}.type
            items = Gson().fromJson(menuItems.items, listType)
        }

        // Check if is saved favorite document
        isFavorite = false
        // True if any saved entry has the same `docType`. A null `currentDocType` matches entries
        // whose `docType` is null.
        items.forEach {
            if(it.docType == currentDocType){
                isFavorite = true
            }
        }

        // Configure pressed favorite state
        if(isFavorite){
            this.findViewById<ImageButton>(R.id.favorite)?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_toolbar_favorite_filled))
        }else{
            this.findViewById<ImageButton>(R.id.favorite)?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_toolbar_favorite_empty))
        }
    }
}
