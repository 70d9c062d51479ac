// Stand-in for the push messaging service: hands the app's CourierMessagingService a new device
// token or a message, as the push service would deliver them. Robolectric only.
package br.com.brimero.courier.stubs

import android.os.Bundle
import br.com.brimero.courier.CourierMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric

object PushServiceStand {
    fun newToken(token: String) = Robolectric.buildService(CourierMessagingService::class.java).create().get().onNewToken(token)

    fun deliver(data: Map<String, String>) {
        val bundle = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }
        Robolectric.buildService(CourierMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }
}
