/*
 * Asks the server to mark the courier offline on the IO dispatcher, returning a Result instead of
 * throwing on failure.
 */
package br.com.brimero.courier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun courierOfflineCall(current: String) = withContext(Dispatchers.IO) {
    runCatching {
        Api.action(
            current,
            JSONObject().put("type", "online").put("online", false),
        )
    }
}
