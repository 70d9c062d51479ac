/*
 * Resolves origin and destination into latitude/longitude pairs off the main thread. Each input is
 * taken as literal coordinates if it parses as "lat,lng", otherwise as an address looked up with
 * Geocoder.
 */
package br.com.brimero.courier

import android.location.Geocoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
internal suspend fun MainActivity.openStreetMapRoutePoints(
    origem: String,
    destino: String
): Pair<Pair<Double, Double>, Pair<Double, Double>> = withContext(Dispatchers.IO) {
    // Accepts "lat,lng" coordinates directly, otherwise geocodes the address
    fun find(value: String): Pair<Double, Double> {
        val parts = value.split(",").mapNotNull { it.trim().toDoubleOrNull() }
        // Out-of-range values such as "95,10" are not rejected; they fall through to geocoding
        // instead.
        if (parts.size == 2 &&
            parts[0] in -90.0..90.0 &&
            parts[1] in -180.0..180.0
        ) {
            return parts[0] to parts[1]
        }
        val result = Geocoder(this@openStreetMapRoutePoints, Locale.getDefault())
            .getFromLocationName(value, 1)
            ?.firstOrNull()
            ?: error("Não encontrei este endereço no OpenStreetMap.")
        return result.latitude to result.longitude
    }

    // Origin is resolved before destination, and a miss on either throws IllegalStateException.
    find(origem) to find(destino)
}
