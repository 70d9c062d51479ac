package br.com.brimero.courier

import androidx.compose.runtime.MutableState

/**
 * When a notification order id is set, this resets the ride filter to "all" and empties the
 * minimum-fee and maximum-distance inputs. Otherwise it leaves them untouched.
 */
internal fun clearRideFilter(
    notificationOrderId: MutableState<String?>,
    rideFilter: MutableState<String>,
    minRideFeeInput: MutableState<String>,
    maxRideDistanceInput: MutableState<String>,
) {
    if (notificationOrderId.value != null) {
        rideFilter.value = "all"
        minRideFeeInput.value = ""
        maxRideDistanceInput.value = ""
    }
}
