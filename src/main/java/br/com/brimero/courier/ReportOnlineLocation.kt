/*
 * Marks the courier online, then posts the location's latitude and longitude, returning the
 * response of the second call.
 */
package br.com.brimero.courier

import android.location.Location
import org.json.JSONObject

suspend fun reportOnlineLocation(
    token: String,
    location: Location,
): JSONObject {
    // This response is discarded; if this call throws, no location is sent.
    Api.action(token, JSONObject().put("type", "online").put("online", true))
    return Api.action(
        token,
        JSONObject()
            .put("type", "location")
            .put("latitude", location.latitude)
            .put("longitude", location.longitude),
    )
}
