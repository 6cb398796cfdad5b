/*
 * Each test gets a fresh server and data copy: the @Before method starts the server, writes the
 * temporary data file and points the firestore.data property at it, and the @After method undoes
 * both. Tests then reach the app through splash() and launch(), and drive its asynchronous work
 * with waitFor. The server thread and the test thread share requests, serverDown and hold, which
 * is why these are a concurrent map and volatile fields.
 */
package lt.zalvanor.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.room.Room
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import lt.zalvanor.app.activities.MainActivity
import lt.zalvanor.app.activities.SplashActivity
import lt.zalvanor.app.database.AppDatabase
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app on a copy of the sample data in stubs/, whose file URLs point at a local HTTP
 * server that serves generated PDFs and an image and counts the requests; while hold is set, a
 * request waits for it to count down.
 */
abstract class AppTest {
    /**
     * The per-test copy of stubs/data/firestore.json; tests rewrite it to change what the app
     * syncs or to read back what it wrote.
     */
    lateinit var data: File
    lateinit var server: HttpServer
    /**
     * Keyed by request path; a request is counted even when it is answered with 404.
     */
    val requests = ConcurrentHashMap<String, Int>()
    /**
     * While true, every path gets a 404, but the request is still counted.
     */
    @Volatile var serverDown = false
    /**
     * Awaited before counting, so a held request shows up in requests only after countDown.
     */
    @Volatile var hold: CountDownLatch? = null

    /**
     * Built lazily, on the first request; any path not listed here gets a 404.
     */
    private val files by lazy {
        mapOf(
            "/pdfs/access.pdf" to pdf(3), "/pdfs/gdpr.pdf" to pdf(3), "/pdfs/bdar.pdf" to pdf(3),
            "/images/rights.png" to ByteArrayOutputStream().also {
                // A 4 by 3 RGB image encoded as PNG.
                ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it)
            }.toByteArray()
        )
    }

    @Before
    fun startStore() {
        // Port 0 lets the system pick a free port; the real one is read back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            hold?.await()
            val path = exchange.requestURI.path
            // Adds 1 to the path's count, or stores 1 on the first request.
            requests.merge(path, 1, Int::plus)
            val body = files[path]
            // A length of -1 sends the status with no body.
            if (serverDown || body == null) exchange.sendResponseHeaders(404, -1)
            else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            // Closing ends the exchange so the client's read completes.
            exchange.close()
        }
        server.start()
        data = File.createTempFile("firestore", ".json")
        data.writeText(File("stubs/data/firestore.json").readText()
            .replace("http://127.0.0.1:8080", "http://127.0.0.1:${server.address.port}"))
        // FeedbackTest clears this property to make sending fail and sets it again to let a retry
        // through.
        System.setProperty("firestore.data", data.path)
    }

    @After
    fun stopStore() {
        server.stop(0)
        // Cleared so the next test cannot see this test's file.
        System.clearProperty("firestore.data")
    }

    /**
     * Blank pages only; with 3 pages the app's page label reads "1 / 3".
     */
    private fun pdf(pages: Int) = PDDocument().use { document ->
        repeat(pages) { document.addPage(PDPage()) }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    /**
     * Opens the app's database by name, allowing queries on the main thread so tests can read it
     * inline.
     */
    fun database(): AppDatabase = Room.databaseBuilder(
        RuntimeEnvironment.getApplication(), AppDatabase::class.java, "ada-gidas-database"
    ).allowMainThreadQueries().build()

    /** Runs the main looper, its clock included, until the check holds. */
    fun waitFor(what: String, check: () -> Boolean) {
        // Wall-clock deadline of 20 seconds.
        val end = System.currentTimeMillis() + 20000
        while (!check()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // Advances the looper's clock so delayed tasks run; the sleep gives the server and
            // other threads time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Starts SplashActivity and returns the intent it starts once the sync is done. */
    fun splash(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var started: Intent? = null
        waitFor("the splash screen to start the app") {
            // Taking the intent removes it from the shadow's queue.
            started = shadowOf(splash).nextStartedActivity
            started != null
        }
        return started!!
    }

    /**
     * Starts MainActivity with the splash's intent, so it opens on data the sync has finished.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java, splash()).setup().get()

    fun MainActivity.barTitle() = findViewById<View>(R.id.customActionBar).findViewById<TextView>(R.id.title).text.toString()
}
