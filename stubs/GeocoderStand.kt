// Stand-in for the platform's geocoding service: a Robolectric shadow of android.location.Geocoder
// that looks addresses up in the "places" table of the stub data (address, latitude, longitude),
// matching the whole address case-insensitively; an unknown address gives no Address. As it takes
// the place of Robolectric's own Geocoder shadow, it also answers reverse lookups from the same
// table (places at exactly that position). Declared in robolectric.properties; startStubs fills it.
package br.com.brimero.courier.stubs

import android.location.Address
import android.location.Geocoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class GeocoderStand {
    companion object {
        var places = JSONArray()
    }

    private fun answer(matches: (JSONObject) -> Boolean, maxResults: Int): List<Address> =
        (0 until places.length()).map { places.getJSONObject(it) }.filter(matches).take(maxResults).map { place ->
            Address(Locale.getDefault()).apply {
                setAddressLine(0, place.getString("address"))
                latitude = place.getDouble("latitude")
                longitude = place.getDouble("longitude")
            }
        }

    @Implementation
    protected fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        answer({ it.getString("address").equals(locationName.trim(), ignoreCase = true) }, maxResults)

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        answer({ it.getDouble("latitude") == latitude && it.getDouble("longitude") == longitude }, maxResults)
}
