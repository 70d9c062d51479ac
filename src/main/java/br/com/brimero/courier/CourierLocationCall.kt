/*
 * Sends the device's latitude and longitude as a "location" action on the IO dispatcher.
 * Exceptions propagate to the caller.
 */
package br.com.brimero.courier

import android.location.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun courierLocationCall(current: String, location: Location) =
    withContext(Dispatchers.IO) {
        Api.action(
            current,
            JSONObject()
                .put("type", "location")
                .put("latitude", location.latitude)
                .put("longitude", location.longitude),
        )
    }
