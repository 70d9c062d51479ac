package br.com.brimero.courier

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.brimero.courier.stubs.GoogleSignInStand
import br.com.brimero.courier.stubs.StubApiServer
import br.com.brimero.courier.stubs.startStubs
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the app as the start does: stub server, stand-ins, MainActivity under Robolectric. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class CourierAppTest {
    // The screen's coroutines resume here, on the test thread, as they would on the app's main
    // thread; resumed on a network thread they would measure the screen beside the test.
    val effects = StandardTestDispatcher()
    @get:Rule val compose = createEmptyComposeRule(effects)
    lateinit var server: StubApiServer
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startServer() { server = startStubs() }

    @After fun stopServer() {
        scenario?.close()
        server.stop()
        System.clearProperty(GoogleSignInStand.ACCOUNT)
    }

    fun launch(token: String? = null, intent: android.content.Intent? = null) {
        token?.let { SessionStore(app).setToken(it) }
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    val activity: MainActivity get() {
        var found: MainActivity? = null
        scenario!!.onActivity { found = it }
        return found!!
    }

    fun until(what: String, check: () -> Boolean) {
        repeat(150) {
            effects.scheduler.runCurrent()
            // Robolectric resets the main looper between tests, which can drop Compose's queued
            // apply notifications for good; send them here, as the app's main loop would.
            Snapshot.sendApplyNotifications()
            compose.waitForIdle()
            if (check()) return
            Thread.sleep(40)
        }
        fail("Timed out waiting for $what")
    }

    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun see(text: String) = until(text) { shown(text) }

    fun click(text: String) {
        see(text)
        val node = compose.onAllNodesWithText(text, substring = true)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun openDrawerAt(entry: String) {
        compose.onNodeWithContentDescription("Abrir menu").performClick()
        click(entry)
    }

    fun courier(id: String = "c1") = server.courier(id)

    /** Grants location and gives the device a position, as the courier's phone would. */
    fun deviceAt(latitude: Double, longitude: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        }
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }
}

