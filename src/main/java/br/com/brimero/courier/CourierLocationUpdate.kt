/*
 * Pushes one GPS fix to the server and reports the outcome to the courier. On success it shows a
 * fresh-position message and reloads the screen. Any failure is handed to
 * disableOnlineForMissingGps with a fixed explanation.
 */
package br.com.brimero.courier

import android.location.Location
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun courierLocationUpdate(
    current: String,
    location: Location,
    locationFeedback: MutableState<String>,
    scope: CoroutineScope,
    token: MutableState<String?>,
    state: MutableState<JSONObject?>,
    message: MutableState<String>,
    goodMessage: MutableState<String>,
    termsRequired: MutableState<Boolean>,
    activity: MainActivity,
    refreshingLocation: MutableState<Boolean>,
) {
    // runCatching routes network or server errors into the failure branch instead of letting them
    // escape this coroutine.
    runCatching { courierLocationCall(current, location) }
        .onSuccess {
            locationFeedback.value = "Posição atualizada agora."
            courierScreenRefresh(scope, token, state, message, goodMessage, termsRequired)
        }
        .onFailure {
            disableOnlineForMissingGps(
                activity,
                scope,
                current,
                refreshingLocation,
                locationFeedback,
                token,
                state,
                message,
                goodMessage,
                termsRequired,
                "Não consegui enviar a posição GPS. Você ficou offline para não perder chamadas.",
            )
        }
    // Only a successful update stops the spinner here; the failure path handles it itself.
    if (locationFeedback.value == "Posição atualizada agora.") {
        refreshingLocation.value = false
    }
}
