/*
 * Checks the splash screen's sync against the JSON store file named by the `firestore.data`
 * property. A first launch stores every section and opens the main screen. A later launch fetches
 * again only the sections whose `_updatedAt` counter changed. With the property pointing at a path
 * that does not exist, a first launch shows the network error and its positive button syncs again.
 * A later launch falls back on what is already stored. Each test edits the file or the property
 * before the splash run that should see the change.
 */
package lt.zalvanor.app

import android.app.AlertDialog
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.activities.SplashActivity
import lt.zalvanor.app.database.models.FirestoreObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTest() {
    /**
     * Decodes the JSON array kept in the menu row of that type; the !! fails the test when no row
     * of that type was stored.
     */
    private fun items(type: String): List<FirestoreObject> =
        Gson().fromJson(database().menu().getByType(type)!!.items, Array<FirestoreObject>::class.java).toList()

    /**
     * Reads, changes and rewrites the whole store file, so the next sync sees the edit.
     */
    private fun edit(change: (JsonObject) -> Unit) {
        val root = JsonParser.parseString(data.readText()).asJsonObject
        change(root)
        data.writeText(root.toString())
    }

    /**
     * Follows the store's layout of collection, then document id, then "fields".
     */
    private fun JsonObject.fields(collection: String, id: String) =
        getAsJsonObject(collection).getAsJsonObject(id).getAsJsonObject("fields")

    @Test
    fun firstLaunchStoresEverySectionAndStartsMain() {
        val intent = splash()
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor("the main screen's tiles") { main.findViewById<View>(R.id.main_guidelines_for_organizations)?.isShown == true }
        val db = database()
        // The first sync must leave six documents in the local database.
        assertEquals(6, db.document().getAll().size)
        assertEquals(listOf("Data security breaches", "Data subject rights"), items("ORGANIZATIONS_GUIDELINES").map { it.title })
        assertEquals(listOf("Your rights"), items("PEOPLE_GUIDELINES").map { it.title })
        assertEquals(listOf("Data protection in Lithuania"), items("INFORMATION_IN_ENGLISH").map { it.title })
        // Sorted, because this test does not rely on the order of these two items.
        assertEquals(listOf("BDAR", "GDPR"), items("gdprBdar").map { it.title }.sorted())
        assertEquals(listOf("European Data Protection Board", "State Data Protection Inspectorate"), items("TYPE_USEFUL_LINKS").map { it.title })
        val test = items("TYPE_OFFICER_TESTS").single().test
        assertEquals(8, test.data.size)
        assertTrue(test.disclaimer.length >= 339)
        val quiz = db.quiz().findActive()!!
        assertEquals("survey2026" to "How useful is the guide?", quiz.id to quiz.title)
        assertTrue(quiz.questions.contains("MATRIX_STARS"))
        val references = Gson().fromJson(db.document().getByType("dataSubjectRights")!!.references, Array<FirestoreObject.References>::class.java)
        assertEquals(3, references.single { it.type == "PDF" }.rawText.size)
        assertNotNull(db.settings().getByType("DATA_DOWNLOADED"))
        assertEquals("1", db.settings().getByType("links")!!.option)
    }

    @Test
    fun laterLaunchFetchesOnlyChangedSections() {
        splash()
        // Both the document title and the link name change, but only the links counter goes up.
        // The link must come back as "EDPB" and the title must keep its old value, which shows
        // that unchanged sections are not fetched again.
        edit {
            it.fields("blockDocuments", "dataSubjectRights").addProperty("title", "Rights of data subjects")
            it.fields("links", "edpb").addProperty("name", "EDPB")
            it.fields("_updatedAt", "_updatedAt").addProperty("links", 2)
        }
        splash()
        assertEquals("EDPB", items("TYPE_USEFUL_LINKS").first().title)
        assertEquals("Data subject rights", database().document().getByType("dataSubjectRights")!!.title)
    }

    @Test
    fun firstLaunchWithoutTheStoreShowsTheErrorWhoseRetrySyncs() {
        // A path that is not a file puts the store out of reach.
        System.setProperty("firestore.data", data.path + ".missing")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor("the network error") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(splash.getString(R.string.network_error), shadowOf(dialog).title)
        // Nothing was stored, so the downloaded marker must still be missing.
        assertEquals(null, database().settings().getByType("DATA_DOWNLOADED"))

        // Restored before the positive button is pressed, so the retried sync succeeds and opens
        // the main screen.
        System.setProperty("firestore.data", data.path)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the main screen") { shadowOf(splash).nextStartedActivity != null }
        assertNotNull(database().settings().getByType("DATA_DOWNLOADED"))
    }

    @Test
    fun laterLaunchWithoutTheStoreOpensOnStoredData() {
        // The first run stores the data. The second run, with the store out of reach, must still
        // open the main screen on the six stored documents.
        splash()
        System.setProperty("firestore.data", data.path + ".missing")
        assertEquals(MainActivity::class.java.name, splash().component?.className)
        assertEquals(6, database().document().getAll().size)
    }
}
