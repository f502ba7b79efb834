package flipboard.testing

import android.content.Context
import android.provider.Settings
import contentapi.ContentApiServer
import flipboard.app.CoreInitializer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app in its host as a device would: the content API replacement up, the app's
 * `server_baseurl` and `adserver_baseurl` settings pointing at it, then the provider that builds the
 * app's core at process start (Robolectric knows the manifest's providers but creates them only on demand).
 */
object TestApp {
    fun start(): ContentApiServer {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1f00d5a11ce0de")
        val server = ContentApiServer.start(0)
        app.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
                .putString("server_baseurl", "http://127.0.0.1:${server.port()}")
                .putString("adserver_baseurl", "http://127.0.0.1:${server.port()}").commit()
        Robolectric.setupContentProvider(CoreInitializer::class.java, "flipboard.app.coreinitializer")
        return server
    }
}

/** A test class of its own JVM: the app started against a fresh content API replacement, stopped after. */
abstract class AppTest {
    lateinit var server: ContentApiServer

    @Before
    fun startApp() {
        server = TestApp.start()
    }

    @After
    fun stopServer() {
        server.stop()
    }
}
