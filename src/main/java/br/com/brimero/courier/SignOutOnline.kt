/*
 * Sends the same online=false action as disableOnlineForMissingGps; signOut calls it before
 * clearing the local session.
 */
package br.com.brimero.courier

import org.json.JSONObject

suspend fun signOutOnline(current: String): JSONObject = Api.action(
    current,
    JSONObject()
        .put("type", "online")
        .put("online", false),
)
