/*
 * Posts a register_push_token action carrying the push token under authToken, silently discarding
 * any failure.
 */
package br.com.brimero.courier

import org.json.JSONObject

internal suspend fun sendPushTokenRegistration(authToken: String, pushToken: String) {
    runCatching {
        val payload = JSONObject()
            .put("type", "register_push_token")
            .put("token", pushToken)

        Api.action(authToken, payload)
    }
}
