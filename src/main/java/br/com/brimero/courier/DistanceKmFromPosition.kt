/*
 * Computes the straight-line distance in kilometres from a "lat,lng" position string to a geocoded
 * address, parsing and geocoding on the IO dispatcher.
 */
package br.com.brimero.courier

import android.location.Geocoder
import android.location.Location
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.distanceKmFromPosition(currentPosition: String, referenceAddress: String): Double =
    withContext(Dispatchers.IO) {
        val parts = currentPosition.split(",").mapNotNull { it.trim().toDoubleOrNull() }
        // Non-numeric parts are dropped before counting, so "12.5,abc" fails here with
        // IllegalArgumentException.
        require(parts.size == 2) { "Posição atual indisponível" }
        val target = Geocoder(this@distanceKmFromPosition, Locale.getDefault())
            .getFromLocationName(referenceAddress, 1)?.firstOrNull()
            ?: error("Endereço de referência não localizado")
        val meters = FloatArray(1)
        Location.distanceBetween(parts[0], parts[1], target.latitude, target.longitude, meters)
        // distanceBetween writes metres into the first slot, so 2500 m becomes 2.5.
        meters[0] / 1000.0
    }
