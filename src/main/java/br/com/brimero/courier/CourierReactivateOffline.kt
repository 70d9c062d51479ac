/*
 * Forces the courier offline after a location problem. It then stops the location spinner,
 * prefixes the offline notice (or the request's failure) with the caller's result text and
 * reloads the screen.
 */
package br.com.brimero.courier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun courierReactivateOffline(
    result: String,
    current: String,
    refreshingLocation: MutableState<Boolean>,
    locationFeedback: MutableState<String>,
    scope: CoroutineScope,
    token: MutableState<String?>,
    state: MutableState<JSONObject?>,
    message: MutableState<String>,
    goodMessage: MutableState<String>,
    termsRequired: MutableState<Boolean>,
) {
    val offline = courierOfflineCall(current)
    refreshingLocation.value = false
    // The caller's text comes first, joined by a single space to the offline notice, or to the
    // failure's text when the offline request fails.
    locationFeedback.value = offline.fold(
        { "$result Você ficou offline para não perder chamadas." },
        { "$result ${it.message ?: "Não foi possível ficar offline."}" },
    )
    courierScreenRefresh(scope, token, state, message, goodMessage, termsRequired)
}
