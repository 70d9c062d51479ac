/*
 * Runs the proof-photo upload on the IO dispatcher and reports the outcome through shared Compose
 * state. On success it sets a confirmation message and calls refreshCourier to reload the data. On
 * failure it shows the exception's message. Either way the photo file is deleted and busy is reset
 * to false.
 */
package br.com.brimero.courier

import androidx.compose.runtime.MutableState
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun finishProofPhoto(
    file: File,
    orderId: String,
    latitude: Double,
    longitude: Double,
    current: String,
    message: MutableState<String>,
    scope: CoroutineScope,
    token: MutableState<String?>,
    state: MutableState<JSONObject?>,
    goodMessage: MutableState<String>,
    termsRequired: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            uploadProofPhoto(orderId, file, latitude, longitude, current)
        }
    }.onSuccess {
        message.value = "Foto registrada. Agora confirme a entrega."
        refreshCourier(scope, token, state, message, goodMessage, termsRequired)
    }.onFailure {
        // The fallback text is used only when the exception carries no message.
        message.value = it.message ?: "Não foi possível enviar a foto."
    }
    // The file is deleted after both outcomes, so a failed upload needs a new photo rather than a
    // retry with this file.
    file.delete()
    busy.value = false
}
