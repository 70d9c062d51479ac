/*
 * Returns a coroutine block that exchanges a Google ID token through Api.exchangeGoogleToken,
 * passing whether the legal terms are accepted.
 */
package br.com.brimero.courier

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun googleTokenResponse(
    idToken: String,
    legalAccepted: MutableState<Boolean>,
): suspend CoroutineScope.() -> JSONObject {
    return {
        // legalAccepted is read when the block runs, not when it is built, so later changes to the
        // flag are seen.
        Api.exchangeGoogleToken(idToken, legalAccepted.value)
    }
}
