/*
 * Sends a courier action through Api.action on the IO dispatcher, keeping network work off the
 * caller's thread.
 */
package br.com.brimero.courier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun courierActionCall(
    current: String,
    payload: JSONObject,
) = withContext(Dispatchers.IO) {
    Api.action(current, payload)
}
