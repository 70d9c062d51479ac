/*
 * Foreground service that runs while the courier is online: it listens to the device's
 * LocationManager and reports each position to the server through the location action.
 * MainActivity starts it on going online and stops it on offline, sign-out and account deletion.
 */
package br.com.brimero.courier

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Keeps itself in the foreground with a low-importance ongoing notification and posts each
 * location fix to the server while it runs. onStartCommand builds the notification and subscribes
 * this same object as the listener for both the GPS and network providers. onLocationChanged reads
 * the session token on every fix and posts the fix on an IO coroutine. onDestroy unsubscribes the
 * listener and cancels any posts still pending. A missing token makes the listener stop the
 * service itself.
 */
class LocationService : Service(), LocationListener {
    /**
     * SupervisorJob keeps one failed post from cancelling the others, and the whole scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        // Creating a channel that already exists does not add a second one, so this is safe to
        // repeat on every start command.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Localização em tempo real", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_brimero_launcher)
            .setContentTitle("Você está online")
            .setContentText("Sua posição é enviada para receber corridas próximas.")
            .setOngoing(true)
            .build()
        // Runs on every start command, since a service started through startForegroundService must
        // call startForeground promptly or the system stops it.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        val locationManager = (getSystemService(LOCATION_SERVICE) as LocationManager)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Each provider delivers at most one update per 30 seconds and 25 meters, on the main
            // thread. runCatching lets one provider fail, for example when it is absent, while the
            // other still subscribes. Registering the same listener again replaces the earlier
            // request instead of adding a new one.
            runCatching { locationManager.requestLocationUpdates(provider, 30_000L, 25f, this, Looper.getMainLooper()) }
        }
        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // A fix that arrives after sign-out stops the service instead of posting.
        val current = SessionStore(this).token ?: return stopSelf()
        // Failures are swallowed, and each fix is posted independently of the others.
        scope.launch { runCatching { courierLocationCall(current, location) } }
    }

    override fun onDestroy() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "location"
        const val NOTIFICATION_ID = 7
    }
}
