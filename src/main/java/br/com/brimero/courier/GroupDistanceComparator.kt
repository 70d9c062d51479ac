/*
 * Orders JSON objects by the distance in groupDistancesKm stored under their "group_id", reading
 * the current state value at every comparison.
 */
package br.com.brimero.courier

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import kotlin.comparisons.compareValues

internal class GroupDistanceComparator(
    private val groupDistancesKm: MutableState<Map<String, Double>>
) : Comparator<JSONObject> {
    override fun compare(first: JSONObject, second: JSONObject): Int {
        val firstDistance = groupDistancesKm.value[first.optString("group_id")]
        val secondDistance = groupDistancesKm.value[second.optString("group_id")]
        // An entry with no distance counts as Double.MAX_VALUE, so it sorts after measured entries
        // and ties with other unmeasured ones.
        return compareValues(firstDistance ?: Double.MAX_VALUE, secondDistance ?: Double.MAX_VALUE)
    }
}
