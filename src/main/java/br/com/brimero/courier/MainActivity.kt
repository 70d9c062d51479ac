/*
 * The app's only activity. It draws CourierScreen in BrimeroTheme, keeps the session store, the
 * order opened from a push notification, the permission answers, and the actions that leave the
 * screen: device location, the app's settings page, the map apps and the push token.
 */
package br.com.brimero.courier

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import br.com.brimero.courier.ui.theme.BrimeroTheme
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds the state the Compose screen reads. pendingOrderId and pendingOfferPreviewJson are Compose
 * state, filled from a notification intent in onCreate and in onNewIntent. permissionRevision is a
 * counter bumped after each permission answer and each resume, so composables that read it run
 * their permission and device-location checks again. Instance methods wrap platform calls:
 * permission checks, last known location, the settings page, push-token requests and view intents
 * for map apps. Companion functions receive the screen's shared states as parameters and drive
 * going online or offline, refreshing the live location and saving the group region, reporting
 * results through message and goodMessage.
 */
class MainActivity : ComponentActivity() {
    lateinit var sessionStore: SessionStore
    /**
     * Renames the generated setter, which would otherwise clash on the JVM with the explicit
     * setPendingOrderId(String?) below.
     */
    @set:JvmName("updatePendingOrderId")
    var pendingOrderId: String? by mutableStateOf(null)
    var pendingOfferPreviewJson: String? by mutableStateOf(null)
    /**
     * The number itself means nothing; only its change matters, as a trigger for recomposition.
     * The private setter means only this class can bump it.
     */
    var permissionRevision by mutableIntStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionStore = SessionStore(this)
        // Runs before setContent, so the very first composition already sees an order opened from
        // a notification.
        readOrderIntent(intent)
        setContent { BrimeroTheme { OnCreateContent() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readOrderIntent(intent)
    }

    private fun readOrderIntent(intent: Intent?) {
        // An intent without an order id leaves both pending values untouched, so an ordinary
        // launch does not clear an order that is still waiting. An intent with an order id but no
        // preview sets the preview to null.
        val orderId = intent?.getStringExtra(EXTRA_ORDER_ID) ?: return
        pendingOfferPreviewJson = intent.getStringExtra(EXTRA_OFFER_PREVIEW)
        setPendingOrderId(orderId)
    }

    fun setPendingOrderId(orderId: String?) {
        pendingOrderId = orderId
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Bumped for every request code and every outcome, whether granted or denied.
        permissionRevision++
    }

    // Back from the app's settings page, the location section reads the permission and device location again.
    override fun onResume() {
        super.onResume()
        permissionRevision++
    }

    /**
     * Either fine or coarse access counts as permission.
     */
    fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isDeviceLocationEnabled(): Boolean {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Returns false only when both the GPS and the network providers are switched off.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /** The newest position the device knows, or null without permission or fix. */
    fun deviceLocation(): Location? {
        if (!hasLocationPermission()) return null
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A provider that throws or has no fix is dropped, and the newest fix by time wins. For
        // example, a network fix 5 minutes old beats a GPS fix an hour old. No age limit applies,
        // so the result can be stale.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    fun openAppSettings() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    fun registerPushToken(current: String) {
        // Without a stored push token, nothing is sent.
        val pushToken = sessionStore.pushToken ?: return
        // The scope is not tied to the activity, so the request can outlive the screen.
        CoroutineScope(Dispatchers.IO).launch { sendPushTokenRegistration(current, pushToken) }
    }

    fun unregisterPushToken(current: String) {
        val pushToken = sessionStore.pushToken ?: return
        CoroutineScope(Dispatchers.IO).launch { sendPushTokenUnregistration(current, pushToken) }
    }

    private fun open(uri: String, chooserTitle: String? = null, packageName: String? = null) {
        // A null package leaves the intent open to any app; a named package limits it to that app.
        // startActivity throws when no app can handle the intent.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(packageName)
        startActivity(if (chooserTitle == null) intent else Intent.createChooser(intent, chooserTitle))
    }

    /**
     * Builds a driving-directions URL from one to three stops. One stop is the destination; two
     * are origin then destination; three are origin, waypoint and destination. So (here, store,
     * customer) gives origin=here&destination=customer&waypoints=store. Stops after the third are
     * ignored, and callers must pass at least one.
     */
    private fun mapsDir(vararg stops: String): String =
        "https://www.google.com/maps/dir/?api=1&travelmode=driving" + when (stops.size) {
            1 -> "&destination=" + Uri.encode(stops[0])
            2 -> "&origin=" + Uri.encode(stops[0]) + "&destination=" + Uri.encode(stops[1])
            else -> "&origin=" + Uri.encode(stops[0]) + "&destination=" + Uri.encode(stops[2]) + "&waypoints=" + Uri.encode(stops[1])
        }

    fun openGoogleDeliveryRoute(currentPosition: String?, pickupAddress: String?, deliveryAddress: String?) {
        // Null and blank entries are dropped, so the shape of the URL depends on what is known.
        // Without a current position, the pickup address becomes the origin.
        val stops = listOfNotNull(currentPosition, pickupAddress, deliveryAddress).filter { it.isNotBlank() }
        // require throws IllegalArgumentException with this message when no stop is left.
        require(stops.isNotEmpty()) { "Sem endereço para a rota." }
        // Limited to the maps app's package, so startActivity throws if that app is not installed.
        open(mapsDir(*stops.toTypedArray()), packageName = "com.google.android.apps.maps")
    }

    fun openWazeNavigation(address: String?) {
        // A null or blank address throws before any intent is built.
        require(!address.isNullOrBlank()) { "Sem endereço para navegar." }
        open("https://waze.com/ul?q=" + Uri.encode(address) + "&navigate=yes")
    }

    fun openNavigation(address: String) {
        open("google.navigation:q=" + Uri.encode(address))
    }

    fun openTwoStopRoute(origin: String, destination: String, chooserTitle: String) {
        // The chooser title lets the user pick among all apps that handle the URL.
        open(mapsDir(origin, destination), chooserTitle)
    }

    fun openChooseRouteInMaps(origin: String, pickupAddress: String, deliveryAddress: String, chooserTitle: String) {
        open(mapsDir(origin, pickupAddress, deliveryAddress), chooserTitle)
    }

    fun openCurrentLocation(position: String) {
        // The position goes both in the geo path and in the query, so a map app both centers on it
        // and searches it.
        open("geo:$position?q=" + Uri.encode(position))
    }

    suspend fun openOpenStreetMapRoute(origin: String, destination: String?) {
        // A null destination throws IllegalStateException through error().
        // openStreetMapRoutePoints converts both ends into coordinate pairs, and because this
        // function suspends it must run in a coroutine.
        val (from, to) = openStreetMapRoutePoints(origin, destination ?: error("Sem endereço de destino."))
        // Each point is written as first,second, and a semicolon separates the origin from the
        // destination.
        open("https://www.openstreetmap.org/directions?engine=fossgis_osrm_car&route=${from.first},${from.second};${to.first},${to.second}")
    }

    companion object {
        /**
         * Keys a notification's intent uses to carry the order id and the offer preview.
         */
        const val EXTRA_ORDER_ID = "orderId"
        const val EXTRA_OFFER_PREVIEW = "offerPreview"

        /** Goes online with a fresh device position, or offline, then refreshes the screen. */
        fun setOnlineStatus(
            activity: MainActivity, scope: CoroutineScope, token: MutableState<String?>, busy: MutableState<Boolean>,
            termsRequired: MutableState<Boolean>, state: MutableState<JSONObject?>, selectedSection: MutableState<String>,
            message: MutableState<String>, goodMessage: MutableState<String>, online: Boolean,
        ) {
            // Without a session token, nothing happens.
            val current = token.value ?: return
            // Going online without permission only requests fine and coarse access and returns
            // before busy is set. The courier has to ask to go online again after granting.
            if (online && !activity.hasLocationPermission()) {
                activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
                message.value = "Permita o acesso à localização para ficar online."
                return
            }
            // busy is set before the coroutine starts and cleared after all three branches, so
            // buttons gated on busy stay disabled during the call.
            busy.value = true
            scope.launch {
                // Going offline needs no position; while going online, a null here means there is
                // no known fix.
                val location = if (online) activity.deviceLocation() else null
                when {
                    // With no error, both message and goodMessage show "Você está online."; with
                    // an error, message shows it and goodMessage is cleared.
                    online && location != null -> activity.activateOnlineWithFreshLocation(current, location) { error ->
                        message.value = error ?: "Você está online."
                        goodMessage.value = if (error == null) message.value else ""
                    }
                    // Online was requested but no fix exists, so the server is told to turn online
                    // off. A failure of that call is ignored, and the message still says the
                    // courier stays offline.
                    online -> {
                        runCatching { withContext(Dispatchers.IO) { disableOnlineForMissingGps(current) } }
                        message.value = "Não foi possível obter sua posição GPS. Você continua offline."
                    }
                    else -> {
                        // The service stops before the server call, so position updates stop even
                        // if going offline fails.
                        activity.stopService(Intent(activity, LocationService::class.java))
                        courierOfflineCall(current).onSuccess {
                            message.value = "Você está offline."
                            goodMessage.value = message.value
                        }.onFailure { message.value = it.message ?: "Não foi possível ficar offline." }
                    }
                }
                busy.value = false
                // The refresh runs after busy is cleared, whichever branch ran.
                courierScreenRefresh(scope, token, state, message, goodMessage, termsRequired)
            }
        }

        fun reactivateRealtimeLocation(
            activity: MainActivity, token: MutableState<String?>, refreshingLocation: MutableState<Boolean>,
            locationFeedback: MutableState<String>, scope: CoroutineScope, state: MutableState<JSONObject?>,
            message: MutableState<String>, goodMessage: MutableState<String>, termsRequired: MutableState<Boolean>,
        ) {
            val current = token.value ?: return
            refreshingLocation.value = true
            // Earlier feedback is cleared before the new attempt.
            locationFeedback.value = ""
            scope.launch {
                val location = activity.deviceLocation()
                // Without a fix, the courier is taken offline with a GPS message.
                if (location == null) {
                    disableOnlineForMissingGps(activity, scope, current, refreshingLocation, locationFeedback, token, state,
                        message, goodMessage, termsRequired, "Não consegui obter a posição GPS.")
                } else {
                    // A failed update goes offline through disableOnlineForMissingGps, which stops the service again.
                    runCatching { ContextCompat.startForegroundService(activity, Intent(activity, LocationService::class.java)) }
                    courierLocationUpdate(current, location, locationFeedback, scope, token, state, message, goodMessage,
                        termsRequired, activity, refreshingLocation)
                }
            }
        }

        fun saveGroupLocation(
            scope: CoroutineScope, token: MutableState<String?>, busy: MutableState<Boolean>, activity: MainActivity,
            termsRequired: MutableState<Boolean>, stateJson: MutableState<JSONObject?>, selectedSection: MutableState<String>,
            message: MutableState<String>, goodMessage: MutableState<String>, labelOverride: String, location: Location? = null,
        ) {
            // The label is trimmed, so an all-space label is sent as an empty string.
            val label = labelOverride.trim()
            val payload = JSONObject().put("type", "group_location").put("label", label)
            // Coordinates are added only when a location is passed, so a typed label alone is sent
            // without them.
            location?.let { payload.put("latitude", it.latitude).put("longitude", it.longitude) }
            courierAction(scope, token, busy, activity, termsRequired, stateJson, selectedSection, message, goodMessage,
                payload, "Região do grupo salva.")
        }

        fun useDeviceLocation(
            activity: MainActivity, manualGroupLocation: MutableState<String>, message: MutableState<String>,
            scope: CoroutineScope, token: MutableState<String?>, busy: MutableState<Boolean>, termsRequired: MutableState<Boolean>,
            stateJson: MutableState<JSONObject?>, selectedSection: MutableState<String>, goodMessage: MutableState<String>,
        ) {
            // Uses the last known fix, read synchronously, and asks for no new one.
            val location = activity.deviceLocation()
            if (location == null) {
                message.value = "Não foi possível obter a localização do aparelho."
                return
            }
            @Suppress("DEPRECATION")
            val label = runCatching {
                Geocoder(activity, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)
                    ?.firstOrNull()?.getAddressLine(0)
            }.getOrNull() ?: String.format(Locale.US, "%.5f,%.5f", location.latitude, location.longitude)
            // The field shows the label before the save, so the user sees the text that was sent.
            manualGroupLocation.value = label
            saveGroupLocation(scope, token, busy, activity, termsRequired, stateJson, selectedSection, message, goodMessage, label, location)
        }
    }
}
