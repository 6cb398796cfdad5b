/*
 * Refreshes the app's local content from Firestore before the main screen opens. onCreate builds
 * the Room database and calls fetchData, which awaits getUpdatedAtAsync. That method reads one
 * updates document and, for each content group, compares its value with the setting stored under
 * the same key; on a mismatch it awaits the matching loader and then stores the new value, so
 * unchanged groups are skipped on later launches. Each loader serializes its results to JSON with
 * Gson and writes menu, document or quiz rows. Success leads to startApp; a failure opens the app
 * anyway if an earlier full download finished, and otherwise shows a retry dialog.
 */
package lt.zalvanor.app.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import lt.zalvanor.app.R
import lt.zalvanor.app.database.AppDatabase
import lt.zalvanor.app.database.models.Document
import lt.zalvanor.app.database.models.FirestoreObject
import lt.zalvanor.app.database.models.MenuItems
import lt.zalvanor.app.database.models.Quiz
import lt.zalvanor.app.database.models.Setting
import lt.zalvanor.app.database.models.objects.Question
import lt.zalvanor.app.utils.Constants

class SplashActivity : AppCompatActivity() {

    /**
     * Last menu row built. Every loader reassigns it just before inserting, and the loaders run on
     * background threads, so it only holds meaning right after it is set.
     */
    private lateinit var item: MenuItems
    /**
     * Reset to a new empty list at the start of getBdarGdprAsync and filled only there.
     */
    private lateinit var listOfItems: ArrayList<FirestoreObject>
    /**
     * Scratch object reassigned by several loaders as they build items; each loader copies it into
     * its own list before assigning the next one.
     */
    private lateinit var firestoreObject: FirestoreObject

    /**
     * Order matters: the database must exist before the DATA_DOWNLOADED lookup, and that flag
     * decides in fetchData whether a failed refresh may still open the app.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The 1→2 migration adds the title column. allowMainThreadQueries lets the settings lookup
        // below run on the main thread, and the loaders run their queries on background
        // coroutines.
        val database = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java, Constants.DATABASE
        )
            .addMigrations(object : Migration(1, 2) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // SQLite only accepts a new NOT NULL column when it has a non-null default,
                    // which existing document rows then take.
                    database.execSQL("ALTER TABLE document ADD COLUMN title TEXT NOT NULL DEFAULT ''")
                }
            })
            .allowMainThreadQueries()
            .build()
        // On API 23 and above the color is resolved with ContextCompat. API 21–22 use
        // Resources.getColor. Below 21 the status bar color is left unchanged, because
        // Window.statusBarColor only exists from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.colorPrimary)
        }

        val fireStore = Firebase.firestore
        // Only whether the row exists matters here, not what it stores. The row is written after
        // the first fully successful refresh.
        val dataDownloaded = (database.settings().getByType("DATA_DOWNLOADED") != null)

        fetchData(this, dataDownloaded, fireStore, database)
    }

    /**
     * Called from background coroutines, so the work is posted to the UI thread. The no-argument
     * Handler binds to the looper of the thread it is created on, which inside runOnUiThread is
     * the main one. The 100 ms delay happens before navigation.
     */
    private fun startApp() {
        runOnUiThread {
            Handler().postDelayed({
                // The no-animation flag, together with onPause below, makes the switch from splash
                // to main screen happen without a transition.
                startActivity(Intent(this, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NO_ANIMATION)
                )
                // Removes the splash screen from the back stack, so Back from MainActivity does
                // not return here.
                finish()
            }, 100)
        }
    }

    /**
     * Only reached when no earlier download completed, so the app has no content to show yet.
     */
    private fun showError(
        context: Context, fireStore:
        FirebaseFirestore,
        appDatabase: AppDatabase
    ) {
        // The dialog has to be built on the main thread, because the caller runs on a background
        // dispatcher.
        GlobalScope.launch(Dispatchers.Main) {
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setTitle(R.string.network_error)
            alertDialogBuilder.setMessage(R.string.download_first_time)
            // With cancel turned off, Retry is the only way out of the dialog. Each retry passes
            // false, so another failure shows the dialog again.
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setPositiveButton(R.string.retry) { _, _ ->
                fetchData(context, false, fireStore, appDatabase)
            }
            alertDialogBuilder.create().show()
        }
    }

    /**
     * The Deferred returned by async is not kept. All exceptions are handled inside the block, so
     * the outcome reaches the user only through startApp or showError.
     */
    internal fun fetchData(
        context: Context,
        dataDownloaded: Boolean,
        fireStore: FirebaseFirestore,
        database: AppDatabase
    ) {
        GlobalScope.async {
            val jobs: ArrayList<Deferred<Boolean>> = arrayListOf()
            try {
                jobs.add(getUpdatedAtAsync(fireStore, database))
                // awaitAll rethrows the first failure from getUpdatedAtAsync. That covers a
                // missing or cached updates document and any loader it awaited, and sends control
                // to the catch block.
                jobs.awaitAll()
                // The marker is written only after every changed group has loaded, so a first
                // launch that fails partway shows the retry dialog again next time.
                if (!dataDownloaded) {
                    database.settings().insert(
                        Setting("DATA_DOWNLOADED", "")
                    )
                }
                startApp()
            } catch (e: Exception) {
                e.printStackTrace()
                // With data from an earlier launch, a failed refresh still opens the app on the
                // stored rows. The update values for groups that did not load stay unchanged, so
                // those groups are fetched again on the next launch.
                if (dataDownloaded) {
                    startApp()
                } else {
                    showError(context, fireStore, database)
                }
            }
        }
    }

    /**
     * Loads the active survey into the quiz table. Only the first matching document is used. An
     * empty result that came from the server returns true without changing anything, and the
     * caller still stores the new update value.
     */
    private fun getQuizAsync(fireStore: FirebaseFirestore, database: AppDatabase): Deferred<Boolean> =
        GlobalScope.async {
            val results = Tasks.await(
                fireStore.collection(Constants.SURVEY_DATABASE)
                    .whereEqualTo("isActive", true)
                    .get())
            // An empty result served from cache is treated as no connection, and the exception
            // fails the whole refresh.
            if (results.isEmpty && results.metadata.isFromCache) {
                throw Exception()
            }
            if (results.documents.size > 0) {
                val document = results.documents[0]
                val uuid = document.id
                val name = document.get("name").toString()
                // description stays null when the field is absent. Otherwise the stored value is
                // turned into its string form.
                val description: String? = if (document.get("description") != null) {
                    "${document.get("description")}"
                } else {
                    null
                }

                val quiz = database.quiz().findById(uuid)
                // A stored quiz with the same id that is already completed is kept as it is. This
                // still counts as success.
                if (quiz != null && quiz.completed) {
                    //dont update quiz if it is completed
                } else {
                    database.quiz().setInactive()
                    var questions = arrayListOf<Question>()
                    // Each question map is read field by field. Missing uuid, question or type
                    // values become the text "null" through Kotlin's null-safe toString. A missing
                    // questions field makes the cast throw, which fails the refresh.
                    for (questionData in document.get("questions") as ArrayList<HashMap<String, Any>>) {
                        val item = Question()
                        item.questionId = questionData["uuid"].toString()
                        item.title = questionData["question"].toString()
                        item.answerType = questionData["type"].toString()
                        if (questionData["note"] != null) item.note = questionData["note"].toString()
                        // Only a stored Boolean true gives true. Any other present value, such as
                        // the string "true", gives false.
                        if (questionData["hasFreeTextAnswer"] != null) item.hasFreeTextAnswer =
                            questionData["hasFreeTextAnswer"] == true
                        if (questionData["dropDown"] != null) item.dropDown =
                            questionData["dropDown"] == true
                        if (questionData["answers"] != null) {
                            item.answers = questionData["answers"] as ArrayList<String>
                        }
                        if (questionData["matrix"] != null) {
                            item.matrix = questionData["matrix"] as ArrayList<String>
                        }
                        questions.add(item)
                    }
                    // The whole question list is stored as one JSON string in the quiz row.
                    val questionGson = Gson().toJson(questions)
                    val newQuiz = Quiz(
                        uuid,
                        name,
                        description,
                        questionGson,
                        false,
                        true
                    )
                    database.quiz().insert(newQuiz)
                }
            }
            true
        }

    /**
     * Builds the one built-in test from string resources, not from the network. getUpdatedAtAsync
     * stores it under TYPE_TESTS on every successful check, before any group comparison.
     */
    private fun getTests(database: AppDatabase) {
        val result = ArrayList<FirestoreObject>()

        val test = FirestoreObject.Test()
        val questions = arrayListOf<FirestoreObject.TestPath>()
        val answers = arrayListOf<FirestoreObject.TestOption>()

        test.title = getString(R.string.test_1_title)
        test.disclaimer = getString(R.string.test_1_disclaimer)
        // Matches the highest step number used below, which is 7 for questions 4 and 8.
        test.maxSteps = 7
        val questionObject1 = FirestoreObject.TestPath()
        questionObject1.text = getString(R.string.test_1_question_1)
        questionObject1.step = 1
        questions.add(questionObject1)

        val questionObject2 = FirestoreObject.TestPath()
        questionObject2.text = getString(R.string.test_1_question_2)
        questionObject2.step = 2
        questions.add(questionObject2)

        val questionObject3 = FirestoreObject.TestPath()
        questionObject3.text = getString(R.string.test_1_question_3)
        questionObject3.step = 3

        // Question 3 options
        val option1 = FirestoreObject.TestOption()
        option1.title = getString(R.string.no)
        // Questions go into the list in order 1, 2, 3, 4, 5, 6, 7, 8, so with 0-based positions,
        // index 3 holds question 4 (step 7, last) and index 4 holds question 5 (step 4).
        option1.goToIndex = 3
        answers.add(option1)

        val option2 = FirestoreObject.TestOption()
        option2.title = getString(R.string.yes)
        option2.goToIndex = 4
        answers.add(option2)
        // Only question 3 gets options, so it is the only branching point; the answers list is not
        // reused for other questions.
        questionObject3.options = answers

        questions.add(questionObject3)

        val questionObject4 = FirestoreObject.TestPath()
        questionObject4.text = getString(R.string.test_1_question_4)
        questionObject4.step = 7
        questionObject4.lastPath = true
        // In list positions, index 2 is question 3, the branching question.
        questionObject4.goBackToIndex = 2
        questionObject4.disclaimerShown = true
        questions.add(questionObject4)

        val questionObject5 = FirestoreObject.TestPath()
        questionObject5.text = getString(R.string.test_1_question_5)
        questionObject5.step = 4
        questionObject5.goBackToIndex = 2
        questions.add(questionObject5)

        val questionObject6 = FirestoreObject.TestPath()
        questionObject6.text = getString(R.string.test_1_question_6)
        questionObject6.step = 5
        questions.add(questionObject6)


        val questionObject7 = FirestoreObject.TestPath()
        questionObject7.text = getString(R.string.test_1_question_7)
        questionObject7.textCentered = false
        questionObject7.step = 6
        questions.add(questionObject7)

        // Question 8
        val questionObject8 = FirestoreObject.TestPath()
        questionObject8.text = getString(R.string.test_1_question_8)
        questionObject8.step = 7
        questionObject8.lastPath = true
        questionObject8.disclaimerShown = true
        questions.add(questionObject8)

        // The test is wrapped in a one-element list, so the stored JSON is an array like the other
        // menu rows.
        test.data = questions

        firestoreObject = FirestoreObject()
        firestoreObject.type = Constants.TYPE_TEST
        firestoreObject.title = getString(R.string.test_1_title)
        firestoreObject.test = test

        result.add(firestoreObject)

        val gson = Gson()
        val stringItems = gson.toJson(result)

        item = MenuItems(Constants.TYPE_TESTS, stringItems)
        database.menu().insert(item)
    }

    /**
     * Rebuilds the useful-links menu. Documents arrive sorted by their index field, and only those
     * whose type text equals USEFUL_LINK are kept.
     */
    private fun getLinksAsync(fireStore: FirebaseFirestore, database: AppDatabase): Deferred<Boolean> =
        GlobalScope.async {
            val links: ArrayList<FirestoreObject> = arrayListOf()

            val results = Tasks.await(
                fireStore.collection(Constants.LINKS_DATABASE)
                    .orderBy("index")
                    .get())
            if (results.isEmpty && results.metadata.isFromCache) throw Exception()
            for (result in results.documents) {
                firestoreObject = FirestoreObject()
                firestoreObject.type = Constants.TYPE_URL
                // String templates turn a missing field into the text "null" instead of leaving
                // the property unset.
                firestoreObject.title = "${result.get("name")}"
                firestoreObject.url = "${result.get("url")}"
                if ("${result.get("type")}" == "USEFUL_LINK") links.add(firestoreObject)
            }
            var gson = Gson()
            val stringItems = gson.toJson(links)
            item = MenuItems(Constants.TYPE_USEFUL_LINKS, stringItems)
            database.menu().insert(item)
            true
        }

    /**
     * Each document in the collection becomes one menu entry. The document id serves as both its
     * type and, uppercased, its title.
     */
    private fun getBdarGdprAsync(fireStore: FirebaseFirestore, database: AppDatabase): Deferred<Boolean> =
        GlobalScope.async {
            listOfItems = arrayListOf()
            val results = Tasks.await(
                fireStore.collection(Constants.BDAR_GDPR_DATABASE)
                    .get())
            if (results.isEmpty && results.metadata.isFromCache) throw Exception()
            for (it in results.documents) {
                firestoreObject = FirestoreObject()
                // A fresh random id is created on every load, so entry ids change each time this
                // group refreshes.
                firestoreObject.id = UUID.randomUUID().toString()
                firestoreObject.url = "${it.get("publicUrl")}"
                // toUpperCase uses the device's default locale.
                firestoreObject.title = it.id.toUpperCase()
                firestoreObject.type = it.id

                if (it.get("rawText") != null) firestoreObject.rawText = it.get("rawText") as ArrayList<String>
                listOfItems.add(firestoreObject)
            }
            var gson = Gson()
            val stringItems = gson.toJson(listOfItems)
            item = MenuItems(Constants.BDAR_GDPR_DATABASE, stringItems)
            database.menu().insert(item)
            true
        }

    /**
     * Drives the incremental refresh. The updates document must exist and must come from the
     * server; a cached copy throws, so stored settings are only compared against fresh values.
     */
    private fun getUpdatedAtAsync(fireStore: FirebaseFirestore, database: AppDatabase): Deferred<Boolean> =
        GlobalScope.async {
            val jobs: ArrayList<Deferred<Boolean>> = arrayListOf()
            val querySnapshot = Tasks.await(
                fireStore.collection(Constants.UPDATES_DATABASE)
                    .document(Constants.UPDATES_DATABASE)
                    .get())
            if (!querySnapshot.exists() || querySnapshot.metadata.isFromCache) throw Exception()
            // The built-in test is rewritten before any group check, so it is stored even when
            // none of the groups changed.
            getTests(database)
            // The value is compared as text with the stored setting. A missing key makes !! throw,
            // which fails the whole refresh.
            val updatedBlockDocuments = querySnapshot.data?.get(Constants.BLOCKS_DATABASE)!!.toString()
            val setting = database.settings().getByType(Constants.BLOCKS_DATABASE)
            // The loaders run one at a time, because each awaitAll finishes before the next
            // comparison. The setting is stored only after its loader succeeds, so a failed group
            // is fetched again on the next launch.
            if (setting == null || setting.option != updatedBlockDocuments) {
                jobs.add(getBlocksAsync(fireStore, database))
                jobs.awaitAll()
                database.settings().insert(
                    Setting(Constants.BLOCKS_DATABASE, updatedBlockDocuments)
                )
            }

            val updatedGdprBdar = querySnapshot.data?.get(Constants.BDAR_GDPR_DATABASE)!!.toString()
            val settingGdpr = database.settings().getByType(Constants.BDAR_GDPR_DATABASE)
            if (settingGdpr == null || settingGdpr.option != updatedGdprBdar) {
                // The list is cleared before reuse so that awaitAll waits only on the new loader.
                jobs.clear()
                jobs.add(getBdarGdprAsync(fireStore, database))
                jobs.awaitAll()
                database.settings().insert(
                    Setting(Constants.BDAR_GDPR_DATABASE, updatedGdprBdar)
                )
            }

            val updateLinks = querySnapshot.data?.get(Constants.LINKS_DATABASE)!!.toString()
            val settingLinks = database.settings().getByType(Constants.LINKS_DATABASE)
            if (settingLinks == null || settingLinks.option != updateLinks) {
                jobs.clear()
                jobs.add(getLinksAsync(fireStore, database))
                jobs.awaitAll()
                database.settings().insert(
                    Setting(Constants.LINKS_DATABASE, updateLinks)
                )
            }

            // Retrieve Quiz data if it has been updated
            val updateQuiz = querySnapshot.data?.get(Constants.SURVEY_DATABASE)!!.toString()
            val settingQuiz = database.settings().getByType(Constants.SURVEY_DATABASE)
            if (settingQuiz == null || settingQuiz.option != updateQuiz) {
                jobs.clear()
                jobs.add(getQuizAsync(fireStore, database))
                jobs.awaitAll()
                database.settings().insert(
                    Setting(Constants.SURVEY_DATABASE, updateQuiz)
                )
            }

            true
        }

    /**
     * Splits PDF documents into people, organization and English lists by their type field.
     * Documents with any other type are skipped. Each list is stored as its own menu row, even
     * when empty.
     */
    private fun getPdfsAsync(fireStore: FirebaseFirestore, database: AppDatabase): Deferred<Boolean> =
        GlobalScope.async {
            try {
                val results = Tasks.await(
                    fireStore.collection(Constants.PDF_DATABASE)
                        .get())
                if (results.isEmpty && results.metadata.isFromCache) throw Exception()
                val peopleLeaflets: ArrayList<FirestoreObject> = arrayListOf()
                val organizationLeaflets: ArrayList<FirestoreObject> = arrayListOf()
                val enLeaflets: ArrayList<FirestoreObject> = arrayListOf()
                for (result in results.documents) {
                    // Documents without data are skipped by the let block.
                    val data = result?.data
                    data?.let {
                        firestoreObject = FirestoreObject()
                        val type = (it["type"]).toString()
                        val id = result.id
                        firestoreObject.id = id
                        firestoreObject.title = "${it["name"]}"
                        firestoreObject.type = Constants.TYPE_PDF
                        firestoreObject.url = "${it["publicUrl"]}"
                        if (it["previewUrl"] != null) firestoreObject.previewUrl = "${it["previewUrl"]}"
                        if (it["rawText"] != null) firestoreObject.rawText =
                            it["rawText"] as ArrayList<String>
                        when (type) {
                            Constants.ORGANIZATIONS_LEAFLETS -> {
                                organizationLeaflets.add(firestoreObject)
                            }
                            Constants.PEOPLE_LEAFLETS -> {
                                peopleLeaflets.add(firestoreObject)
                            }
                            Constants.LEAFLETS_ENGLISH -> {
                                enLeaflets.add(firestoreObject)
                            }
                        }
                    }
                }
                var gson = Gson()
                val stringItems = gson.toJson(peopleLeaflets)
                item = MenuItems(Constants.PEOPLE_LEAFLETS, stringItems)
                database.menu().insert(item)

                gson = Gson()
                val stringItems2 = gson.toJson(organizationLeaflets)
                item = MenuItems(Constants.ORGANIZATIONS_LEAFLETS, stringItems2)
                database.menu().insert(item)

                gson = Gson()
                val stringItems3 = gson.toJson(enLeaflets)
                item = MenuItems(Constants.LEAFLETS_ENGLISH, stringItems3)
                database.menu().insert(item)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception is logged, then rethrown so that the awaiting caller still sees
                // the failure.
                throw e
            }
        }

    /**
     * Rebuilds the guideline documents. For each block it fetches the PDF subcollection one
     * request at a time, stores a Document row, and files a menu entry under the block's type. It
     * then refreshes the titles of the saved documents.
     */
    private fun getBlocksAsync(
        fireStore: FirebaseFirestore,
        database: AppDatabase
    ): Deferred<Boolean> =
        GlobalScope.async {
            val results = Tasks.await(
                fireStore.collection(Constants.BLOCKS_DATABASE)
                    .get())
            if (results.isEmpty && results.metadata.isFromCache) throw Exception()
            val allDocs = results.documents
            // Sort the results based on the index values
            val sortedDocs =
                allDocs.sortedBy { documentSnapshot -> documentSnapshot.get("index")?.toString()?.toInt() }
            val organisationDocs = arrayListOf<FirestoreObject>()
            val peopleDocs = arrayListOf<FirestoreObject>()
            val englishDocs = arrayListOf<FirestoreObject>()

            // Saved documents are loaded so their titles can follow renamed blocks. The list is
            // always written back at the end, even when nothing matched.
            val savedDocumentsDb = database.menu().getByType(Constants.TYPE_SAVED_DOCUMENTS)
            var savedDocuments = arrayListOf<FirestoreObject>()

            if (savedDocumentsDb?.items != null) {
                val deserialized = Gson().fromJson<ArrayList<FirestoreObject>>(
                    savedDocumentsDb.items,
                    object : TypeToken<ArrayList<FirestoreObject>>() {}.type
                )
                savedDocuments = deserialized
            }

            for (snapshot in sortedDocs) {
                val deferredPdfs = snapshot.reference.collection(Constants.PDF_DATABASE).get()
                val pdfs = Tasks.await(deferredPdfs)
                pdfs?.let {
                    var blocks = arrayListOf<FirestoreObject.Blocks>()
                    val references = arrayListOf<FirestoreObject.References>()
                    val type = "${snapshot.get("type")}"
                    var title = ""
                    if (snapshot.get("title") != null) title = "${snapshot.get("title")}"

                    if (snapshot.get("blocks") != null) {
                        blocks = snapshot.get("blocks") as ArrayList<FirestoreObject.Blocks>
                    }

                    if (snapshot.get("references") != null) {
                        val documentReferences =
                            snapshot.get("references") as ArrayList<HashMap<String, Any>>
                        for (referenceDocument in documentReferences) {
                            val reference = FirestoreObject.References()
                            if (referenceDocument["name"] != null) reference.name =
                                "${referenceDocument["name"]}"
                            if (referenceDocument["type"] != null) reference.type =
                                "${referenceDocument["type"]}"
                            if (referenceDocument["url"] != null) reference.url =
                                "${referenceDocument["url"]}"
                            if (referenceDocument["pdfId"] != null) reference.pdfId =
                                "${referenceDocument["pdfId"]}"
                            if (referenceDocument["publicUrl"] != null) reference.publicUrl =
                                "${referenceDocument["publicUrl"]}"
                            references.add(reference)
                        }
                        // Search for raw text for the references
                        for (reference in references) {
                            for (pdf in it) {
                                // Only references of the PDF reference type whose pdfId matches a
                                // document id in this block's subcollection get that document's
                                // rawText.
                                if (pdf.id == reference.pdfId && reference.type == Constants.REFERENCE_TYPE_PDF) {
                                    reference.rawText =
                                        pdf.data["rawText"] as ArrayList<String>
                                }
                            }
                        }
                    }

                    // Blocks and references are stored as JSON strings inside the document row.
                    val document = Document(
                        snapshot.id,
                        Gson().toJson(blocks),
                        title,
                        Gson().toJson(references)
                    )

                    val firestoreDocument = FirestoreObject()
                    firestoreDocument.title = title
                    firestoreDocument.actionBarTitle = title
                    firestoreDocument.docType = snapshot.id
                    firestoreDocument.type = Constants.TYPE_DOCUMENT

                    database.document().insert(document)
                    // A block whose type matches none of the three constants is still stored as a
                    // Document row, but it gets no menu entry.
                    when (type) {
                        Constants.TYPE_ORGANIZATIONS -> {
                            organisationDocs.add(firestoreDocument)
                        }
                        Constants.TYPE_PEOPLE -> {
                            peopleDocs.add(firestoreDocument)
                        }
                        Constants.TYPE_ENGLISH -> {
                            englishDocs.add(firestoreDocument)
                        }
                    }
                    // Search for saved document
                    for (savedDoc in savedDocuments) {
                        // Each saved entry whose id equals the new Document's type property gets
                        // the block's current title, both as its title and as its action bar
                        // title.
                        if (savedDoc.id == document.type) {
                            savedDoc.title = document.title
                            savedDoc.actionBarTitle = document.title
                        }
                    }
                }

            }

            // place documents into Room database in proper category
            var gson = Gson()
            // All three category lists are rewritten in full, so blocks removed on the server drop
            // out of the menus.
            val stringItems = gson.toJson(organisationDocs)
            item = MenuItems(Constants.TYPE_ORGANIZATIONS_GUIDELINES, stringItems)
            database.menu().insert(item)

            gson = Gson()
            val stringItems2 = gson.toJson(peopleDocs)
            item = MenuItems(Constants.TYPE_PEOPLE_GUIDELINES, stringItems2)
            database.menu().insert(item)

            gson = Gson()
            val stringItems3 = gson.toJson(englishDocs)
            item = MenuItems(Constants.TYPE_INFORMATION_IN_ENGLISH, stringItems3)
            database.menu().insert(item)

            val savedDocs = Gson().toJson(savedDocuments)
            database.menu().insert(MenuItems(Constants.TYPE_SAVED_DOCUMENTS, savedDocs))
            true
        }

    /**
     * Turning off the transition here, together with FLAG_ACTIVITY_NO_ANIMATION, keeps the handoff
     * to MainActivity free of animation.
     */
    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }
}
