/*
 * Sends one courier action and applies the outcome to shared Compose state. An account deletion
 * tears down the local session instead of refreshing. Other actions show the success text and
 * reload the screen, while a failure only sets an error message.
 */
package br.com.brimero.courier

import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun courierAction(
    current: String,
    payload: JSONObject,
    activity: MainActivity,
    success: String,
    termsRequired: MutableState<Boolean>,
    token: MutableState<String?>,
    state: MutableState<JSONObject?>,
    selectedSection: MutableState<String>,
    message: MutableState<String>,
    goodMessage: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    runCatching { courierActionCall(current, payload) }
        .onSuccess {
            // Accepting terms clears the gate before the other handling, so the refresh below
            // already sees it lifted.
            if (payload.optString("type") == "accept_terms") {
                termsRequired.value = false
            }
            // Deletion stops location tracking, drops the push token and the stored session, then
            // resets the screen to the rides section. No refresh follows because the token is now
            // null.
            if (payload.optString("type") == "request_account_deletion") {
                activity.stopService(Intent(activity, LocationService::class.java))
                activity.unregisterPushToken(current)
                activity.sessionStore.clear()
                token.value = null
                state.value = null
                selectedSection.value = "rides"
                message.value = it.optString("message", success)
                goodMessage.value = message.value
            } else {
                message.value = success
                goodMessage.value = success
                courierScreenRefresh(scope, token, state, message, goodMessage, termsRequired)
            }
        }
        .onFailure { message.value = it.message ?: "Não foi possível salvar." }
    // Runs after either branch so the UI can accept another action.
    busy.value = false
}
