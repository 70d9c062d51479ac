/*
 * Builds the map-app choices for a dropdown menu. Each choice first closes the menu, then hands
 * the known addresses to the activity. Any failure becomes user-facing text in the shared message
 * state. Google Maps and Waze are opened directly inside the click handler. OpenStreetMap is
 * launched in the caller's coroutine scope because its helper suspends.
 */
package br.com.brimero.courier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.MapMenuContent(
    mapMenuExpanded: MutableState<Boolean>,
    activity: MainActivity,
    currentPosition: String?,
    pickupAddress: String?,
    deliveryAddress: String?,
    coroutineScope: CoroutineScope,
    message: MutableState<String>,
) {
    DropdownMenuItem(
        onClick = {
            mapMenuExpanded.value = false
            try {
                // Google Maps gets all three locations, and any of them may be null here.
                activity.openGoogleDeliveryRoute(currentPosition, pickupAddress, deliveryAddress)
            } catch (_: Throwable) {
                // The thrown error's own text is dropped and replaced by a fixed message naming
                // the app.
                message.value = "Não foi possível abrir o Google Maps."
            }
        },
        text = { Text("Google Maps") },
        enabled = true
    )
    DropdownMenuItem(
        onClick = {
            mapMenuExpanded.value = false
            try {
                // Waze receives only the pickup address, so the courier's position and the
                // delivery address are not used.
                activity.openWazeNavigation(pickupAddress)
            } catch (_: Throwable) {
                message.value = "Não foi possível abrir o Waze."
            }
        },
        text = { Text("Waze") },
        enabled = true
    )
    // The OpenStreetMap route starts from the courier's current position, so it needs one.
    DropdownMenuItem(
        onClick = {
            mapMenuExpanded.value = false
            coroutineScope.launch {
                // No try/catch is needed here because openStreetMapRoute catches and reports its
                // own errors.
                openStreetMapRoute(activity, currentPosition, pickupAddress, message)
            }
        },
        text = { Text("OpenStreetMap") },
        enabled = currentPosition != null
    )
}
