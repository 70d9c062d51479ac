/*
 * Checks going online and offline and the location plumbing behind it. Tests place the device with
 * deviceAt, switch availability through the status control, then read the courier record on the
 * stub server and Robolectric's record of started and stopped services. One test drives
 * LocationService on its own, without the activity. The last test follows the settings section
 * from permission off, through the system settings screen, to saving first a typed region and then
 * one taken from the device.
 */
package br.com.brimero.courier

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OnlineLocationTest : CourierAppTest() {
    private fun chooseAvailability(choice: String) {
        // The status control shows the current state's label, so whichever of "Offline" or
        // "Online" is on screen is clicked before the choice and the confirmation.
        click("Offline".takeIf { shown("Offline") } ?: "Online")
        click(choice)
        click("Confirmar")
    }

    @Test fun goingOnlineSendsTheDevicePositionAndStartsLocationService() {
        deviceAt(-22.91, -47.06)
        launch("token-ana")
        see("Jardim Aurora")
        chooseAvailability("Online: receber corridas")
        until("online") { courier().optInt("online") == 1 }
        assertEquals(-22.91, courier().optDouble("latitude"), 1e-9)
        until("service started") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        see("Você está online.")
    }

    @Test fun withoutDevicePositionTheCourierStaysOffline() {
        // deviceAt grants the permissions and enables GPS; the last known location is then set to
        // null, so permission exists but there is no position.
        deviceAt(0.0, 0.0)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        launch("token-ana")
        see("Jardim Aurora")
        chooseAvailability("Online: receber corridas")
        see("Não foi possível obter sua posição GPS")
        assertEquals(0, courier().optInt("online"))
        // A null next started service shows that LocationService was never started.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    /**
     * No deviceAt call, so the location permissions stay ungranted.
     */
    @Test fun withoutPermissionTheAppAsksForIt() {
        launch("token-ana")
        see("Jardim Aurora")
        chooseAvailability("Online: receber corridas")
        see("Permita o acesso à localização")
        assertEquals(0, courier().optInt("online"))
    }

    @Test fun goingOfflineStopsLocationService() {
        courier().put("online", 1)
        launch("token-ana")
        chooseAvailability("Offline: sem corridas")
        until("offline") { courier().optInt("online") == 0 }
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun staleOnlinePositionIsRefreshedFromTheDrawer() {
        courier().put("online", 1)
        // The server holds the courier as online while the device has a newer position; the drawer
        // entry sends that position and shows it with five decimals.
        deviceAt(-22.5, -47.5)
        launch("token-ana")
        openDrawerAt("Toque para reativar o GPS")
        until("position sent") { courier().optDouble("latitude") == -22.5 }
        see("-22.50000, -47.50000")
    }

    @Test fun locationServiceReportsEachDevicePosition() {
        SessionStore(app).setToken("token-ana")
        deviceAt(-22.0, -47.0)
        // The token is stored first, since the service reports under the session; startCommand(0,
        // 1) passes flags 0 and start id 1.
        Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The simulated fix differs from the last known one, so a reported -23.0 can only come
        // from the service's location listener.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.0; longitude = -46.0 })
        until("reported") { courier().optDouble("latitude") == -23.0 }
    }

    @Test fun locationSectionOpensSettingsRereadsPermissionAndSavesTypedRegionAndDeviceRegion() {
        launch("token-ana")
        openDrawerAt("Configurações")
        see("Permissão de localização desativada")
        click("Abrir configurações do aplicativo")
        val settings: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertTrue(settings.dataString!!.endsWith(app.packageName))
        deviceAt(-22.8, -47.1)
        // Stepping back to STARTED and then RESUMED replays a return from the settings screen,
        // where the permission is read again.
        scenario!!.moveToState(Lifecycle.State.STARTED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        see("Localização do aparelho ativada")
        click("Editar região do grupo")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Barão Geraldo, Campinas")
        click("Salvar região")
        until("saved") { courier().optString("group_location_label") == "Barão Geraldo, Campinas" }
        click("Editar região do grupo")
        click("Usar localização do aparelho")
        // The device region label is latitude and longitude with five decimals, joined by a comma
        // with no space, unlike the drawer's display.
        until("device region") { courier().optString("group_location_label") == "-22.80000,-47.10000" }
        assertEquals(-22.8, courier().optDouble("latitude"), 1e-9)
    }
}
