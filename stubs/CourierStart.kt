// The start: runs the app the way its users run it, with Robolectric as the host. It starts the
// stub API server on localhost, points Api at it, installs the Google sign-in stand-in, launches
// MainActivity, prints the texts on the screen and writes target/courier-start.png.
// Settings: courier.google.account (the signed-in Google account), courier.session.token (a stored
// session), courier.stub.data (the stub server's starting data).
package br.com.brimero.courier.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.brimero.courier.MainActivity
import br.com.brimero.courier.SessionStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Every text on the screen, in drawing order. */
fun screenTexts(compose: ComposeTestRule): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
    return compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let(::walk)
}

/** Starts the stub server from [dataFile], points Api at it and installs the sign-in and geocoder stand-ins. */
fun startStubs(dataFile: String = System.getProperty("courier.stub.data") ?: "stubs/stub-data.json"): StubApiServer {
    val data = JSONObject(File(dataFile).readText())
    val server = StubApiServer(data)
    GeocoderStand.places = data.optJSONArray("places") ?: JSONArray()
    System.setProperty("courier.api.url", server.start())
    GoogleSignInStand.install(ApplicationProvider.getApplicationContext())
    return server
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CourierStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = startStubs()
        System.getProperty("courier.session.token")?.let { SessionStore(ApplicationProvider.getApplicationContext()).setToken(it) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(20) { Thread.sleep(100); compose.waitForIdle() }
            println("---- courier screen ----")
            screenTexts(compose).forEach(::println)
            val png = File("target/courier-start.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("---- screen written to ${png.path} ----")
        }
        server.stop()
    }
}
