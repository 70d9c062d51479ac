/*
 * Posts an unregister_push_token action for the push token under authToken, and runCatching
 * swallows any failure.
 */
package br.com.brimero.courier

import org.json.JSONObject


internal suspend fun sendPushTokenUnregistration(authToken: String, pushToken: String) {
    runCatching {
        val payload = JSONObject()
            .put("type", "unregister_push_token")
            .put("token", pushToken)

        Api.action(authToken, payload)
    }
}
