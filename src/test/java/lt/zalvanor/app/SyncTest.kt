package lt.zalvanor.app

import lt.zalvanor.app.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTest() {
    @Test
    fun firstLaunchStoresEverySectionAndStartsMain() {
        val intent = splash()
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val db = database()
        assertEquals(6, db.document().getAll().size)
    }
}
