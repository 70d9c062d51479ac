/*
 * Sends the online=false action and returns either the response or any thrown exception wrapped in
 * a Result.
 */
package br.com.brimero.courier

import org.json.JSONObject

suspend fun setOnlineOffResult(token: String): Result<JSONObject> = runCatching {
    Api.action(token, JSONObject().put("type", "online").put("online", false))
}
