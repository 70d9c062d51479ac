/*
 * Opens an OpenStreetMap route from the courier's position to the pickup address and reports any
 * failure through the shared message state.
 */
package br.com.brimero.courier

import androidx.compose.runtime.MutableState

internal suspend fun openStreetMapRoute(
    activity: MainActivity,
    currentPosition: String?,
    pickupAddress: String?,
    message: MutableState<String>,
) {
    try {
        activity.openOpenStreetMapRoute(currentPosition!!, pickupAddress)
    } catch (e: Throwable) {
        // Falls back to a fixed text when the thrown error has no message.
        message.value = e.message ?: "Não foi possível abrir o OpenStreetMap."
    }
}
