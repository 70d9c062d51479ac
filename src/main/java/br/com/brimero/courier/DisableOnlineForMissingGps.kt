/*
 * Asks the server to mark the courier offline by posting an online=false action through
 * Api.action.
 */
package br.com.brimero.courier

import org.json.JSONObject

suspend fun disableOnlineForMissingGps(current: String): JSONObject = Api.action(
    current,
    JSONObject()
        .put("type", "online")
        .put("online", false),
)
