/*
 * Orders JSON objects by the distance in groupDistancesKm stored under their own "id", not their
 * group.
 */
package br.com.brimero.courier

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import kotlin.comparisons.compareValues

internal class IdDistanceComparator(
    private val groupDistancesKm: MutableState<Map<String, Double>>
) : Comparator<JSONObject> {
    override fun compare(first: JSONObject, second: JSONObject): Int {
        val firstDistance = groupDistancesKm.value[first.optString("id")]
        val secondDistance = groupDistancesKm.value[second.optString("id")]
        // An entry with no distance becomes Double.MAX_VALUE and sorts last.
        return compareValues(firstDistance ?: Double.MAX_VALUE, secondDistance ?: Double.MAX_VALUE)
    }
}
